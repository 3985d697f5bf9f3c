package com.quatatec.turningtool.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sakaiproject.authz.api.SecurityService;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.component.cover.ServerConfigurationService;

import com.quatatec.turningtool.logic.ExternalLogic;

/** The start boots the host and the project's pack; the host answers from sakai-home. */
public class BootTest {

    @BeforeClass
    public static void boot() throws Exception {
        Start.boot(new File("sakai-home"));
    }

    @Test
    public void securityAnswersFromTheDataFile() {
        SecurityService security = ComponentManager.get(SecurityService.class);
        assertTrue(security.unlock("u-instructor1", "gradebook.gradeAll", "/site/BIO101"));
        assertFalse(security.unlock("u-student1", "gradebook.gradeAll", "/site/BIO101"));
        assertFalse(security.unlock("u-instructor1", "gradebook.gradeAll", "/site/CHEM201"));
        assertTrue(security.unlock("admin", "gradebook.gradeAll", "/site/CHEM201"));
    }

    @Test
    public void thePackIsJoinedToTheHost() {
        ExternalLogic logic = ComponentManager.get(ExternalLogic.class);
        assertTrue(logic.isUserAllowedToWriteToSakaiGradebook("u-instructor1", "BIO101"));
        assertEquals("Biology 101", logic.getLocationTitle("BIO101"));
        assertEquals("http://localhost:8080/portal", ServerConfigurationService.getPortalUrl());
    }
}
