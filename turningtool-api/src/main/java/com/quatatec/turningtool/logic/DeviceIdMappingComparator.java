package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.DeviceIdMapping;

import java.util.Comparator;

/**
 * A comparison interface to <code>DeviceIdMappingComparator</code> used
 * to compare two DeviceIdMapping objects in the Turning Tool.
 */
public interface DeviceIdMappingComparator extends Comparator<DeviceIdMapping> {
	//Extend Comparator interface for Device ID Mappings
}
