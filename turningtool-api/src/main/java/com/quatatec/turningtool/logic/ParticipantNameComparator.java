package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

/**
 * <code>ParticipantNameComparator</code> compares based on names of participants.
 */
public class ParticipantNameComparator extends AbstractParticipantComparator {
	/**
	 * Construct a new <code>ParticipantNameComparator</code>.
	 * @param bSortAscending whether sorting in ascending order or descending order.
	 */
	public ParticipantNameComparator(boolean bSortAscending) {
		// In ascending order, participants with no name sort first. Names compare without regard
		// to case.
		super(bSortAscending);
	}

	/**
	 * @param part <code>CoursParticipant</code> to compare the names.
	 * @return the name of the participant.
	 */
	protected String getComparisonBasis(CourseParticipant part) {
		// A null name is allowed. It sorts with the empty names.
		return part.getName();
	}
}
