package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

/**
 * <code>ParticipantLastNameComparator</code> compares based on last names of participants.
 */
public class ParticipantLastNameComparator extends AbstractParticipantComparator {

	/**
	 * Construct a new <code>ParticipantLastNameComparator</code>.
	 * @param bSortAscending whether sorting ascending order or descending order.
	 */
	public ParticipantLastNameComparator(boolean bSortAscending) {
		// In ascending order, participants with no last name sort first. Names compare without
		// regard to case.
		super(bSortAscending);
	}

	/**
	 * @param part <code>CoursParticipant</code> to compare the names.
	 * @return the last name of the participant.
	 */
	protected String getComparisonBasis(CourseParticipant part) {
		// A null last name is allowed. It sorts with the empty names.
		return part.getLastName();
	}
}
