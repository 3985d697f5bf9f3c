package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

/**
 * <code>ParticipantUserIdComparator</code> compares based on user ids of participants.
 */
public class ParticipantUserIdComparator extends AbstractParticipantComparator {

	/**
	 * Construct a new <code>ParticipantUserIdComparator</code>.
	 * @param bSortAscending whether sorting ascending order or descending order.
	 */
	public ParticipantUserIdComparator(boolean bSortAscending) {
		// In ascending order, participants with no display id sort first. Ids compare without
		// regard to case.
		super(bSortAscending);
	}

	/**
	 * @param part <code>CoursParticipant</code> to compare based on user ids.
	 * @return the display id of the participant.
	 */
	protected String getComparisonBasis(CourseParticipant part) {
		// Sorts on the display id, not any internal id, so the order matches what users see.
		return part.getDisplayId();
	}
}
