package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

import java.util.Comparator;

/**
 * <code>AbstractParticipantComparator</code> abstracts the logic used to compare participant.
 */
public abstract class AbstractParticipantComparator implements Comparator<CourseParticipant> {

	/**
	 * Whether sort is in Ascending order.
	 */
	private boolean sortAscending = true;

	/**
	 * Construct a new <code>AbstractParticipantComparator</code>.
	 *
	 * @param bSortAscending true if sorting in ascending order.
	 */
	public AbstractParticipantComparator(boolean bSortAscending) {
		// One flag reverses every outcome, including where empty values sort.
		this.sortAscending = bSortAscending;
	}

	/**
	 * @param part <code>CoursParticipant</code> to be compared.
	 * @return the value to compare on.
	 */
	protected abstract String getComparisonBasis(CourseParticipant part);

	/**
	 * Compare two <code>CourseParticipant</code> objects to sort them.
	 *
	 * @param part1 First <code>CoursParticipant</code> to compare.
	 * @param part2 Second <code>CoursParticipant</code> to compare.
	 * @return integer of comparison result.
	 */
	public int compare(CourseParticipant part1, CourseParticipant part2) {
		// Subclasses pick the field to compare. A null or empty value is allowed and is ordered by
		// nullCheck.
		String basis1 = getComparisonBasis(part1);
		String basis2 = getComparisonBasis(part2);
		// Values that are empty or null are settled here. A result of 0 means both are empty or
		// both are non-empty.
		int result  = nullCheck(basis1, basis2);
		// The null tests keep compareToIgnoreCase from running on a null. When both values are
		// empty, the result stays 0.
		if (result == 0 && basis1 != null && basis2 != null) {
			// Comparison ignores case, so "smith" and "Smith" compare as equal (0).
			result = returnCheck(basis1.compareToIgnoreCase(basis2));
		}
		return result;
	}

	/**
	 * Null check two comparison strings.
	 *
	 * @param basis1 comparison string 1 to check.
	 * @param basis2 comparison string 2 to check.
	 * @return result of null check; 0 if the same, -1 or 1 for difference.
	 */
	private int nullCheck(String basis1, String basis2) {
        // Null and "" count as the same. In ascending order, empty values sort before non-empty
        // ones; descending order puts them last.
        int result = 0;
        if (checkEmpty(basis1)) {
        	if (!checkEmpty(basis2)) {
        		result = lessThan();
        	}
        } else if (checkEmpty(basis2)) {
        	result = greaterThan();
        }
		return result;
	}

  	/**
  	 * return less than based on sort order.
  	 * @return -1 for ascending, 1 for descending.
  	 */
  	private int lessThan() {
  		return sortAscending ? -1 : 1;
  	}

    /**
     * return greater than based on sort order.
     * @return 1 for ascending, -1 for descending.
     */
	private int greaterThan() {
		return sortAscending ? 1 : -1;
	}

	/**
	 * return comparison result based on sort order.
	 * @return result for ascending, -1*result for descending.
	 */
	private int returnCheck(int result) {
		// Descending order just negates the ascending result. For example, 3 becomes -3.
		return sortAscending ? result : -1 * result;
	}

	/**
	 * does check for null and empty strings.
	 * @param toCheck string to check for null or empty.
	 * @return true if the string is null or empty.
	 */
	private boolean checkEmpty(String toCheck) {
		return (toCheck == null || toCheck.length() == 0);
	}
}
