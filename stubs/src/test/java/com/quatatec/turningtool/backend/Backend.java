package com.quatatec.turningtool.backend;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.service.gradebook.shared.GradebookService;

import com.quatatec.turningtool.host.Start;
import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.logic.TurningToolLogic;
import com.quatatec.turningtool.logic.TurningToolLogic.MAPPING_ERROR;
import com.quatatec.turningtool.model.CourseBasedDeviceIdMapping;
import com.quatatec.turningtool.model.DeviceIdMapping;

/** The host booted as the start does, the pack's beans, and signing in as the web services do. */
abstract class Backend {

    static TurningToolLogic logic;
    static ExternalLogic external;

    @BeforeClass
    public static void boot() throws Exception {
        // A relative path, so it resolves against the working directory the tests run in.
        Start.boot(new File("sakai-home"));
        logic = ComponentManager.get(TurningToolLogic.class);
        external = ComponentManager.get(ExternalLogic.class);
    }

    /** Signs the user (by EID; sample passwords are EID + "-pw", admin's "admin") in and makes the site current. */
    static void signIn(String eid, String siteId) throws Exception {
        external.doUserLogin(eid, "admin".equals(eid) ? "admin" : eid + "-pw", "127.0.0.1", "test");
        external.connectToSite(null, null, siteId);
    }

    static CourseBasedDeviceIdMapping course(String userId, String deviceId, String siteId) {
        CourseBasedDeviceIdMapping mapping = new CourseBasedDeviceIdMapping();
        mapping.setUserId(userId);
        mapping.setExternalDeviceId(deviceId);
        mapping.setSiteId(siteId);
        return mapping;
    }

    static DeviceIdMapping allCourses(String userId, String deviceId) {
        DeviceIdMapping mapping = new DeviceIdMapping();
        mapping.setUserId(userId);
        mapping.setExternalDeviceId(deviceId);
        return mapping;
    }

    /** Registers the mapping as the signed-in user in the current site, as the tool does: check, then save. */
    static <M extends DeviceIdMapping> M register(M mapping) throws Exception {
        // Checking first makes a refused mapping fail here with its MAPPING_ERROR; saveMapping
        // alone throws DeviceMappingException for such a mapping (see MappingTest).
        assertEquals(MAPPING_ERROR.NO_ERROR,
                logic.checkCanWriteMapping(mapping, external.getCurrentLocationId(), external.getCurrentUserId()));
        logic.saveMapping(mapping);
        // Callers read getId() from the returned object, so they rely on saveMapping setting the
        // ID on this same instance.
        return mapping;
    }

    static GradebookService gradebook() {
        return (GradebookService) ComponentManager.get("org.sakaiproject.service.gradebook.GradebookService");
    }

    /**
     * Null when the user has no score for the item; a score posted as a number reads like "7.0".
     */
    static String score(String siteId, String item, String userId) {
        return gradebook().getAssignmentScoreString(siteId, item, userId);
    }
}
