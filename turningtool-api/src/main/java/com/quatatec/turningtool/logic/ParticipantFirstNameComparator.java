package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

/**
 * <code>ParticipantFirstNameComparator</code> compares based on first names of participants.
 */
public class ParticipantFirstNameComparator extends AbstractParticipantComparator {


	/**
	 * Construct a new <code>ParticipantFirstNameComparator</code>.
	 * @param bSortAscending whether sorting ascending order or descending order.
	 */
	public ParticipantFirstNameComparator(boolean bSortAscending) {
		// In ascending order, participants with no first name sort first. Names compare without
		// regard to case.
		super(bSortAscending);
	}

	/**
	 * @param part <code>CoursParticipant</code> to compare the names.
	 * @return the first name of the participant.
	 */
	protected String getComparisonBasis(CourseParticipant part) {
		// A null first name is allowed. It sorts with the empty names.
		return part.getFirstName();
	}
}
