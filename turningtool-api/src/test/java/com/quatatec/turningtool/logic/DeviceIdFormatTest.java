/*
 * Tests the device ID format enum of TurningToolLogic: how a format name resolves to a format, and
 * which IDs each format accepts by length and character set.
 */
package com.quatatec.turningtool.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatatec.turningtool.logic.TurningToolLogic.DEVICE_ID_FORMAT;

import org.junit.Test;

public class DeviceIdFormatTest {

	@Test
	public void formatNameFallsBackToHex() {
		assertEquals(DEVICE_ID_FORMAT.ALPHANUMERIC, DEVICE_ID_FORMAT.getFormatFromString("alphanumeric"));
		assertEquals(DEVICE_ID_FORMAT.HEX, DEVICE_ID_FORMAT.getFormatFromString("hex"));
		// An unknown name, or an empty one, resolves to HEX rather than failing.
		assertEquals(DEVICE_ID_FORMAT.HEX, DEVICE_ID_FORMAT.getFormatFromString("octal"));
		assertEquals(DEVICE_ID_FORMAT.HEX, DEVICE_ID_FORMAT.getFormatFromString(""));
	}

	@Test
	public void responseCardAndResponseWareLengthsOnly() {
		assertTrue(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat("1A2B3C"));
		// Lowercase hex passes, and so do lengths 6 and 8; lengths 5 and 7 fail, and null returns
		// false without throwing.
		assertTrue(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat("1a2b3c4d"));
		assertFalse(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat("1A2B3"));
		assertFalse(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat("1A2B3C4"));
		assertFalse(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat(null));
	}

	@Test
	public void hexRejectsLettersThatAlphanumericAccepts() {
		// G, H and Z are not hex digits, so only ALPHANUMERIC accepts this ID; a hyphen fails it
		// too.
		assertFalse(DEVICE_ID_FORMAT.HEX.validateDeviceIdFormat("ZZ12GH"));
		assertTrue(DEVICE_ID_FORMAT.ALPHANUMERIC.validateDeviceIdFormat("ZZ12GH"));
		assertFalse(DEVICE_ID_FORMAT.ALPHANUMERIC.validateDeviceIdFormat("ZZ-2GH"));
	}
}
