package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.CourseBasedDeviceIdMapping;
import com.quatatec.turningtool.model.DeviceIdMapping;

/**
 * Orders mappings for display by the rules on compare(). Earlier rules always take precedence over
 * later ones.
 */
public class DeviceIdMappingComparatorImpl implements DeviceIdMappingComparator {

	/**
	 *  Ordering rules:
	 *  	[0]  All non-deleted DeviceIdMappings come before deleted DeviceIdMappings
	 *  		 See the compareDeletedFields() method
	 *  	[1]  CourseBasedDeviceIdMappings come before "normal" DeviceIdMappings.
	 *  		 If both are CourseBasedDeviceIdMappings...
	 *  		...The CourseBasedDeviceIdMapping with the site ID that comes first
	 *  		   alphabetically should sort first
	 *  	[2]  External Device IDs should be ordered alphabetically (null last).
	 *  	[3]  All mappings with a user ID come before those without one
	 *  	[4]  If both fields are null or have values, sort by the (possibly null)
	 *  		 user ID, in alphabetical order (null last)
	 *  	[5]  If the user IDs remain unordered, use
	 *  		 the following rules:
	 *  		[a] If both created dates are null, then go to step [6]
	 *  		[b] If one date is null and the other isn't, the non-null date comes first
	 *  		[c] If the dates are both non-null, the later date comes first
	 *  	[6] If the dates are null or have the same value, use the ID value.  All non-persisted
	 *  		items (i.e. those with a null ID) sort after persisted items.
	 *  		[a] If both are unpersisted, order doesn't matter
	 *  		[b]	If to be determined based on ID, order in descending order (highest ID
	 *  			 first).
	 */
	@Override
	public int compare(DeviceIdMapping mapping1, DeviceIdMapping mapping2) {
		
		//see step [0] above
		int deleteCompare = compareDeletedFields(mapping1, mapping2);
		
		// Deleted status outranks every other field, including mapping type.
		if (deleteCompare != 0) { return deleteCompare; }
		
		//see step [1] above
		if (mapping1 instanceof CourseBasedDeviceIdMapping) {
			if (!(mapping2 instanceof CourseBasedDeviceIdMapping)) {
				//a CourseBasedDeviceIdMapping should come before a "normal" DeviceIdMapping.
				//Returning -1 indicates that mapping1 "is less than" mapping2,
				//thus, in sorting terms, it should come earlier in the list
				return -1;
			}
			
			//if we're here, both mapping1 and mapping2 are CourseBasedDeviceIdMappings
			//so we sort based on them comparing siteIDs
			CourseBasedDeviceIdMapping cbMapping1 = (CourseBasedDeviceIdMapping)mapping1;
			CourseBasedDeviceIdMapping cbMapping2 = (CourseBasedDeviceIdMapping)mapping2;
			
			// Site IDs are compared without the null handling used below, so both must be
			// non-null.
			int siteIdCompare = cbMapping1.getSiteId().compareTo(cbMapping2.getSiteId());
			
			// Equal site IDs fall through to the external device ID.
			if (siteIdCompare != 0) { return siteIdCompare; }
		} else if (mapping2 instanceof CourseBasedDeviceIdMapping) {
			//if we get here, mapping1 is a "normal" DeviceIdMapping and mapping2 is a Course-based one
			//we return 1, so the course-based mapping sorts before the normal one
			return 1;
		}
		
		//also note that we could get here with the 2 objects both being normal DeviceIdMappings,
		//in which case we should just continue on unabated, so to speak.
		
		//see step [2] above
		int deviceIdCompare = compareValues(mapping1.getExternalDeviceId(), mapping2.getExternalDeviceId());
		if (deviceIdCompare != 0) { return deviceIdCompare; }
		
		//see steps [3] and [4] above
		int userIdCompare = compareValues(mapping1.getUserId(), mapping2.getUserId());		
		// compareValues() sorts nulls last, so this single call covers both steps [3] and [4].
		if (userIdCompare != 0) { return userIdCompare; }
		
		//continue on to [5] above
		//note that the createDate null checking is handled by the compareValuesInverted method
		int createDateCompare = compareValuesInverted(mapping1.getCreateDate(), mapping2.getCreateDate());
		// Non-null dates compare in reverse, so the later date comes first. A null date still
		// sorts after a non-null one.
		if (createDateCompare != 0) { return createDateCompare; }

		//same goes for mapping ID
		int mappingIdCompare = compareValuesInverted(mapping1.getId(), mapping2.getId());
		// IDs sort descending, e.g. 7 before 3. Unpersisted (null) IDs come last.
		if (mappingIdCompare != 0) { return mappingIdCompare; }

		// This happens only when every field ties, or when both mappings are unpersisted with tied
		// dates.
		return 0;
	}

	/**
	 * This implements step [0] outlined in the compare() method
	 * 
	 * @param mapping1 The first mapping.
	 * @param mapping2 The second mapping.
	 * @return 1 if only mapping1 is deleted, -1 if only mapping2 is deleted, otherwise 0.
	 */
	private int compareDeletedFields(DeviceIdMapping mapping1, DeviceIdMapping mapping2) {
		if (mapping1.getDeleted()) {
			if (!mapping2.getDeleted()) {
				//mapping1 is deleted but mapping2 is not, so mapping1 sorts later
				return 1;
			}
		} else if (mapping2.getDeleted()) {
			//mapping1 is not deleted but mapping2 is, so mapping1 sorts first
			return -1;
		}
		return 0;
	}
	
	/**
	 * 
	 * This method compares two values that both implement the <T extends Comparable<T>> interface
	 * and returns the result.  Null values sort after non-null values.
	 * 
	 * @param obj1 The first object to be checked.  Nulls allowed.
	 * @param obj2 The second object to be checked.  Nulls allowed.
	 * @return 0, if the two values are "equal" (whatever that means to the object's implementation of
	 * 		   the compareTo() method) or non-zero if they have a disparity.  See the documentation
	 * 		   for the compareTo() method.
	 */
	private <T extends Comparable<T>> int compareValues(T obj1, T obj2) {
		if (obj1 != null) {
			if (obj2 == null) {
				//obj2 is null and obj1 is non-null, so obj1 sorts first
				return -1;
			}
		} else if (obj2 != null) {
			return 1;
		}
		
		int result = 0;
		
		// Reaching here with obj1 non-null means obj2 is non-null too, because the mixed cases
		// returned above. Two nulls give 0.
		if (obj1 != null) { result = obj1.compareTo(obj2); }
		return result;
	}
	
	/**
	 * This method does the same as compareValues(), but inverts the order of the response
	 * when both values are non-null.  This supports steps [5] and [6] in the comparison
	 * rules documented for this class's compare() method, in which later values come first.
	 * 
	 * @param obj1 See the method by the same name, sans suffix.
	 * @param obj2 See the method by the same name, sans suffix.
	 * @return See the method by the same name, sans suffix.
	 */
	private <T extends Comparable<T>> int compareValuesInverted(T obj1, T obj2) {
		int result = compareValues(obj1, obj2);
		
		// Results involving a null are not inverted, so nulls stay last. For example, null against
		// a date still returns 1.
		if ((obj1 == null) || (obj2 == null)) { return result; }

		// The result is mapped to ±1 rather than negated, because negating Integer.MIN_VALUE would
		// overflow and keep its sign.
		if (result < 0) { result = 1; }
		else if (result > 0) { result = -1; }
		else { result = 0; }
		
		return result;
	}

}
