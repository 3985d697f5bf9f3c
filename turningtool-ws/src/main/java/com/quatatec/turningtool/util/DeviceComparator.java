/*
 * Trims a map of device id mappings to at most ten entries, ordered newest first by creation date
 * and keyed by external device id.
 */
package com.quatatec.turningtool.util;

import com.quatatec.turningtool.model.DeviceIdMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceComparator {

    private static final int MAX_DEVICE_LIST = 10;

    public static Map<String, DeviceIdMapping> getSortedDeviceIdMap(Map<String, DeviceIdMapping> unsortedDeviceIdMapping) {
        List<DeviceIdMapping> list = new ArrayList<>(unsortedDeviceIdMapping.values());

        // Sort the list, newest first
        Collections.sort(list, new Comparator<DeviceIdMapping>() {
            @Override
            public int compare(DeviceIdMapping object1, DeviceIdMapping object2) {
                // Comparing the second argument against the first gives descending order, so the
                // most recent create date comes first.
                return (object2.getCreateDate()).compareTo(object1.getCreateDate());
            }
        });

        // Starting at 1 with the <= test admits exactly MAX_DEVICE_LIST entries, for example
        // indices 1 through 10.
        int currentIndex = 1;
        LinkedHashMap<String, DeviceIdMapping> result = new LinkedHashMap<>(); // LinkedHashMap preserves the order
        for (Iterator<DeviceIdMapping> it = list.iterator(); it.hasNext() && currentIndex <= MAX_DEVICE_LIST; currentIndex++ ) {
            DeviceIdMapping entry = it.next();
            // The result is re-keyed by external device id rather than the input keys. A duplicate
            // id overwrites the earlier value but keeps its first position, and still uses up one
            // of the ten slots.
            result.put(entry.getExternalDeviceId(), entry);
        }

        return result;
    }
}
