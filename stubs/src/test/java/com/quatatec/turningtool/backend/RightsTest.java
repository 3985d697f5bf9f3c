package com.quatatec.turningtool.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sakaiproject.authz.api.Role;
import org.sakaiproject.component.cover.ComponentManager;

import com.quatatec.turningtool.exception.EncryptionException;
import com.quatatec.turningtool.exception.SetPermissionsException;
import com.quatatec.turningtool.logic.AESEncryptionManager;

/** TA rights and capability checks, credential encryption. */
public class RightsTest extends Backend {

    private static final String TA = "Teaching Assistant";

    @Test
    public void anInstructorGivesAndTakesTheTeachingAssistantsRights() throws Exception {
        signIn("instructor1", "BIO101");
        assertFalse(external.isTARoleHasAllAccess(TA));
        // Granting all access lets the TA post grades.
        external.setAllAccessForTARole(TA, true);
        assertTrue(external.isTARoleHasAllAccess(TA));
        signIn("ta1", "BIO101");
        assertTrue(external.isCurrentUserAbleToPostGrades());

        signIn("instructor1", "BIO101");
        // Reset here because capabilitiesFollowTheRoles expects the TA unable to post, and JUnit 4
        // does not run tests in source order.
        external.setAllAccessForTARole(TA, false);
        assertFalse(external.isTARoleHasAllAccess(TA));
        signIn("ta1", "BIO101");
        assertFalse(external.isCurrentUserAbleToPostGrades());
    }

    @Test
    public void othersCannotChangeTheTeachingAssistantsRights() throws Exception {
        signIn("student1", "BIO101");
        // A student gets no exception; the call simply changes nothing.
        external.setAllAccessForTARole(TA, true);
        assertFalse(external.isTARoleHasAllAccess(TA));
        // a TA counts as an instructor here, but Sakai refuses the realm update
        signIn("ta1", "BIO101");
        assertThrows(SetPermissionsException.class, () -> external.setAllAccessForTARole(TA, true));
        assertFalse(external.isTARoleHasAllAccess(TA));
    }

    @Test
    public void capabilitiesFollowTheRoles() throws Exception {
        signIn("instructor1", "BIO101");
        // In BIO101 the only TA-enabled role is the Teaching Assistant.
        assertEquals(1, external.getTAEnabledRoles().size());
        Role role = external.getTAEnabledRoles().get(0);
        assertEquals(TA, role.getId());
        assertTrue(external.isCurrentUserAbleToPurgeDevices());
        assertTrue(external.isCurrentUserAbleToPostGrades());
        assertTrue(external.isCurrentUserAbleToModifyPermissions());
        for (String eid : new String[] { "ta1", "student1" }) {
            signIn(eid, "BIO101");
            assertFalse(eid, external.isCurrentUserAbleToPurgeDevices());
            assertFalse(eid, external.isCurrentUserAbleToPostGrades());
            assertFalse(eid, external.isCurrentUserAbleToModifyPermissions());
        }
    }

    @Test
    public void credentialsAreEncryptedAndDecryptedWithThePacksKey() throws Exception {
        AESEncryptionManager aes = ComponentManager.get(AESEncryptionManager.class);
        String garbled = aes.encryptAndEncode("instructor1-pw");
        // Encryption must change the text; the round trip below must restore it exactly.
        assertFalse(garbled.equals("instructor1-pw"));
        assertEquals("instructor1-pw", aes.decodeAndDecrypt(garbled));
        // "QUJD" is Base64 for 3 bytes, not a whole AES block
        assertThrows(EncryptionException.class, () -> aes.decodeAndDecrypt("QUJD"));
    }
}
