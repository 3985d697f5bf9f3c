package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A comparator for <code>CourseParticipant</code> objects by response card.
 */
public class ParticipantDeviceIdComparator implements Comparator<CourseParticipant> {
	/**
	 * One flag reverses every outcome, including where empty cards go.
	 */
	private boolean sortAscending = true;

	/**
	 * Construct a Device ID comparator based on string comparison
	 * of the participants' response cards.
	 *
	 * @param bSortAscending whether sorting AScending order or descending order.
	 */
	public ParticipantDeviceIdComparator(boolean bSortAscending) {
		this.sortAscending = bSortAscending;
	}

	/**
	 * Compares the response cards in the two student beans.
	 *
	 * @param part1 is the first participant.
	 * @param part2 is the second participant.
	 *
	 */
	public int compare(CourseParticipant part1, CourseParticipant part2) {
        // Throws NullPointerException if a participant or its student bean is null.
        String part1DeviceIds = part1.getStudentBean().getResponseCard();
        String part2DeviceIds = part2.getStudentBean().getResponseCard();
        int result  = nullCheck(part1DeviceIds, part2DeviceIds);
        // The null tests keep compareTo from running on a null. When both cards are empty, the
        // result stays 0.
        if (result == 0 && part1DeviceIds != null && part2DeviceIds != null) {
        	// Unlike the name comparators, this comparison is case-sensitive, so "A1" sorts before
        	// "a1".
        	result = returnCheck(part1DeviceIds.compareTo(part2DeviceIds));
        }
        return result;
	}

	// Empty response cards sort after non-empty ones in ascending order.
	private int nullCheck(String part1DeviceIds, String part2DeviceIds) {
        int result = 0;
        if (checkEmpty(part2DeviceIds)) {
        	if (!checkEmpty(part1DeviceIds)) {
        		result = lessThan();
        	}
        } else if (checkEmpty(part1DeviceIds)) {
        	result = greaterThan();
        }
		return result;
	}

  	private int lessThan() {
  		return sortAscending ? -1 : 1;
  	}

	private int greaterThan() {
		return sortAscending ? 1 : -1;
	}

	private int returnCheck(int result) {
		// Descending order negates the ascending result. For example, -2 becomes 2.
		return sortAscending ? result : -1 * result;
	}

	private boolean checkEmpty(String toCheck) {
		// Null and "" are treated alike, so they compare as equal to each other.
		return (toCheck == null || toCheck.length() == 0);
	}

	/**
	 * Used to flatten multiple device IDs into a single sort key string.
	 *
	 * @param participant a course participant with zero or more device IDs.
	 * @return a string representing all device IDs; each sorted in ascending order.
	 */
	private String getDeviceIdsAsString(CourseParticipant participant) {
		// Example: device IDs {"B2","A1"} become "A1,B2". An empty collection gives "".
		StringBuffer resultBuffer = new StringBuffer();
		List<String> deviceIdList = new ArrayList<String>(participant.getDeviceIds());
		Collections.sort(deviceIdList);

		for(String deviceId : deviceIdList) {
			if (resultBuffer.length() > 0) {
				resultBuffer.append(",");
			}
			resultBuffer.append(deviceId);
		}

		return resultBuffer.toString();
	}
}
