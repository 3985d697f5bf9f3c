package com.quatatec.turningtool.backend;

import static com.quatatec.turningtool.logic.TurningToolLogic.MAPPING_ERROR.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.quatatec.turningtool.exception.DeviceMappingException;
import com.quatatec.turningtool.logic.TurningToolLogic.MAPPING_ERROR;
import com.quatatec.turningtool.logic.TurningToolLogicImpl;
import com.quatatec.turningtool.model.CustomUser;
import com.quatatec.turningtool.model.DeviceIdMapping;

/** Registering a device ID, mapping lookups and purges. */
public class MappingTest extends Backend {

    private static MAPPING_ERROR check(DeviceIdMapping mapping) {
        // The location is always BIO101, whatever site the user signed in to; the user is the
        // signed-in one.
        return logic.checkCanWriteMapping(mapping, "BIO101", external.getCurrentUserId());
    }

    private static boolean deleted(DeviceIdMapping mapping) {
        // Deleted mappings can still be found by ID, with the deleted flag set.
        return logic.findMappingById(mapping.getId()).getDeleted();
    }

    @Test
    public void registeringADeviceBringsItsEscrowedGradeToTheGradebook() throws Exception {
        signIn("instructor1", "BIO101");
        logic.postGrade("Registration quiz", "B1B1B1", 6, 10, false, false);
        // B1B1B1 belongs to no one yet, so the grade is held rather than scored.
        assertNull(score("BIO101", "Registration quiz", "u-student1"));

        signIn("student1", "BIO101");
        // Registering as the student releases the held grade into the gradebook.
        register(course("u-student1", "B1B1B1", "BIO101"));
        assertEquals("6.0", score("BIO101", "Registration quiz", "u-student1"));
    }

    @Test
    public void mappingChecksRefuseBadInputAndOthersMappings() throws Exception {
        signIn("student1", "BIO101");
        assertTrue(logic.isValidDeviceId("B1000A"));
        assertFalse(logic.isValidDeviceId("B1000G"));
        // Each input below differs from a valid one in a single field, so each result names one
        // fault.
        assertEquals(INVALID_DEVICE_ID, check(course("u-student1", "B1000G", "BIO101")));
        assertEquals(USER_NOT_SPECIFIED, check(course(null, "B10001", "BIO101")));
        assertEquals(COURSE_NOT_SPECIFIED, check(course("u-student1", "B10001", null)));
        assertEquals(INVALID_COURSE, check(course("u-student1", "B10001", "CHEM201")));
        // A student may not map a device to another user.
        assertEquals(NO_PERMISSIONS, check(course("u-student2", "B10001", "BIO101")));
        assertThrows(DeviceMappingException.class, () -> logic.saveMapping(course("u-student2", "B10001", "BIO101")));
        // An all-courses mapping has no site, so the site checks do not apply.
        assertEquals(NO_ERROR, check(allCourses("u-student1", "B10001")));

        signIn("instructor1", "BIO101");
        // An instructor may map a device to another user in the course.
        assertEquals(NO_ERROR, check(course("u-student2", "B10001", "BIO101")));
    }

    @Test
    public void aDeviceOfAnotherUserCannotBeRegistered() throws Exception {
        signIn("instructor1", "BIO101");
        // No test here removes the mappings it saves, so each test uses device IDs of its own.
        register(course("u-student2", "B10002", "BIO101"));
        register(allCourses("u-student2", "B10003"));

        assertEquals(COURSE_MAPPING_EXISTS, check(course("u-student1", "B10002", "BIO101")));
        assertEquals(ALL_COURSES_MAPPING_EXISTS, check(allCourses("u-student1", "B10002")));
        // An all-courses mapping of a device also blocks another user's course mapping of it.
        assertEquals(ALL_COURSES_MAPPING_EXISTS, check(course("u-student1", "B10003", "BIO101")));
        assertEquals("the user's own all-courses device", NO_ERROR, check(course("u-student2", "B10003", "BIO101")));
    }

    @Test
    public void reRegisteringADeviceDeletesTheUsersOlderMapping() throws Exception {
        signIn("student2", "CHEM201");
        DeviceIdMapping inChem = register(course("u-student2", "B10005", "CHEM201"));
        signIn("student2", "BIO101");
        DeviceIdMapping first = register(course("u-student2", "B10005", "BIO101"));
        DeviceIdMapping again = course("u-student2", "B10005", "BIO101");
        Set<Long> inUse = new HashSet<Long>();
        for (DeviceIdMapping mapping : logic.deviceIdAlreadyInUse(again, "BIO101", "u-student2"))
            inUse.add(mapping.getId());
        // Both of the user's own course mappings of the device are found, in this site and in
        // CHEM201.
        assertEquals(new HashSet<Long>(Arrays.asList(first.getId(), inChem.getId())), inUse);

        // Saved without the check, bypassing register.
        logic.saveMapping(again);
        // Saving in the same site deletes only that site's older mapping.
        assertTrue(deleted(first));
        assertFalse(deleted(again));
        assertFalse("a course mapping of another site stays", deleted(inChem));

        DeviceIdMapping all = register(allCourses("u-student2", "B10005"));
        assertTrue(deleted(again));
        assertTrue("an all-courses mapping replaces every course mapping", deleted(inChem));
        assertFalse(deleted(all));
    }

    @Test
    public void lookupsPreferTheCourseMappingInItsSite() throws Exception {
        signIn("instructor2", "CHEM201");
        // Mappings from other tests remain, so only the change in count is asserted.
        int count = logic.countAllMappings();
        DeviceIdMapping all = register(allCourses("u-student4", "B20001"));
        DeviceIdMapping inChem = register(course("u-student4", "B20002", "CHEM201"));
        assertEquals(count + 2, logic.countAllMappings());
        assertEquals("B20002", logic.findMappingById(inChem.getId()).getExternalDeviceId());

        assertEquals(inChem.getId(), logic.findBestMatchByUserIdAndSiteId("u-student4", "CHEM201").getId());
        // With no course mapping in BIO101, the all-courses mapping is the best match.
        assertEquals(all.getId(), logic.findBestMatchByUserIdAndSiteId("u-student4", "BIO101").getId());
        assertEquals(inChem.getId(), logic.findBestMatchByDeviceIdAndSiteId("B20002", "CHEM201").getId());
        assertTrue(logic.isAllMappingsCreatedForCourse("u-student4", "CHEM201"));
        // False where only the all-courses mapping applies.
        assertFalse(logic.isAllMappingsCreatedForCourse("u-student4", "BIO101"));

        List<CustomUser> users = ((TurningToolLogicImpl) logic).getUserByDeviceId("B20002");
        assertEquals(1, users.size());
        // Gives the EID, not the user ID "u-student4", together with the mapping's ID.
        assertEquals("student4", users.get(0).getEid());
        assertEquals(inChem.getId(), users.get(0).getMappingId());

        signIn("student4", "CHEM201");
        assertEquals(inChem.getId(), logic.findBestMatchByUserIdAndSiteId("u-student4", "CHEM201").getId());
        signIn("student2", "CHEM201");
        // Another student may not look up this student's mappings.
        assertThrows(DeviceMappingException.class, () -> logic.findBestMatchByUserIdAndSiteId("u-student4", "CHEM201"));
        assertThrows(DeviceMappingException.class, () -> logic.findBestMatchByDeviceIdAndSiteId("B20002", "CHEM201"));
    }

    @Test
    public void onlyTheAdministratorPurgesEveryMapping() throws Exception {
        signIn("student3", "BIO101");
        DeviceIdMapping inBio = register(course("u-student3", "B30001", "BIO101"));
        DeviceIdMapping all = register(allCourses("u-student3", "B30002"));
        assertThrows(DeviceMappingException.class, () -> logic.purgeDeviceIdMappingsForCourse("BIO101"));
        signIn("instructor1", "BIO101");
        assertThrows(DeviceMappingException.class, () -> logic.purgeDeviceIdMappings());
        // The refused purges above left the mapping in place.
        assertFalse(deleted(inBio));

        signIn("admin", "BIO101");
        // At least 1, because mappings saved by other tests may be purged too.
        assertTrue(logic.purgeDeviceIdMappingsForCourse("BIO101") >= 1);
        assertTrue(deleted(inBio));
        assertFalse("a course purge leaves all-courses mappings", deleted(all));
        assertTrue(logic.purgeDeviceIdMappings() >= 1);
        assertTrue(deleted(all));
    }
}
