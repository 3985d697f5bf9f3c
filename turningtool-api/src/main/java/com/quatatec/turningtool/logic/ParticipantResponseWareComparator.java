package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

/**
 * <code>ParticipantResponseWareComparator</code> compares based on the response ware
 * in participants.
 */
public class ParticipantResponseWareComparator extends AbstractParticipantComparator {

	/**
	 * Construct a new <code>ParticipantResponseWareComparator</code>.
	 * @param bSortAscending whether sorting ascending order or descending order.
	 */
	public ParticipantResponseWareComparator(boolean bSortAscending) {
		// In ascending order, participants with no ResponseWare value sort first. Values compare
		// without regard to case.
		super(bSortAscending);
	}

	/**
	 * @param part <code>CoursParticipant</code> to compare the responseware.
	 * @return the response ware of the participant.
	 */
	protected String getComparisonBasis(CourseParticipant part) {
		// Throws NullPointerException if the participant has no student bean.
		return part.getStudentBean().getResponseWare();
	}
}
