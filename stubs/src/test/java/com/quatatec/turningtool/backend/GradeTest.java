package com.quatatec.turningtool.backend;

import static com.quatatec.turningtool.logic.TurningToolLogic.GRADING_ERROR.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.sakaiproject.authz.api.AuthzGroup;
import org.sakaiproject.authz.api.AuthzGroupService;
import org.sakaiproject.component.cover.ComponentManager;

import com.quatatec.turningtool.exception.GradeEscrowRightsException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.GradebookScoreAlreadyExistsException;
import com.quatatec.turningtool.exception.GradebookScoreDoesNotExistException;
import com.quatatec.turningtool.exception.InvalidGradeDeviceIdException;
import com.quatatec.turningtool.exception.SakaiGradebookRightsException;
import com.quatatec.turningtool.logic.TurningToolLogicImpl;
import com.quatatec.turningtool.model.GradeEscrow;

/** Grade escrow and gradebook, in BIO101 as instructor1 unless said otherwise. */
public class GradeTest extends Backend {

    /** The pack's TurningToolLogic bean is the impl itself. */
    private static TurningToolLogicImpl impl() {
        // Gives a ClassCastException if the TurningToolLogic bean is not an instance of the impl.
        return (TurningToolLogicImpl) logic;
    }

    private static GradeEscrow escrow(String item, String deviceId, double earned) {
        // Always in BIO101, so checks made with another current location refuse it.
        return new GradeEscrow("BIO101", item, deviceId, earned, 10);
    }

    /** The escrow held for the item in BIO101 because no one holds its device, or null. */
    private static GradeEscrow held(String item) throws GradeException {
        // Returns the first match only; the call throws GradeException unless the signed-in user
        // may grade (see the last lines of gradingChecksRefuseOtherCoursesAndNonGraders).
        for (GradeEscrow escrow : impl().findEscrowsForUnregisteredDevices("BIO101"))
            if (escrow.getExternalItemId().equals(item))
                return escrow;
        return null;
    }

    @Test
    public void gradesPostedByDeviceReachTheStudentsGradebook() throws Exception {
        signIn("instructor1", "BIO101");
        register(course("u-student1", "C50001", "BIO101"));
        logic.postIndividualGrade("G1", "C50001", 7, 10, false, false);
        assertEquals("7.0", score("BIO101", "G1", "u-student1"));
        logic.overrideExistingGradeEscrows(Collections.singletonList(escrow("G1", "C50001", 9)));
        assertEquals("9.0", score("BIO101", "G1", "u-student1"));
        // With both flags true, 4 replaces the 9 set by the override above.
        logic.postIndividualGrade("G1", "C50001", 4, 10, true, true);
        assertEquals("4.0", score("BIO101", "G1", "u-student1"));
    }

    @Test
    public void gradesOfUnregisteredDevicesWaitInEscrow() throws Exception {
        signIn("instructor1", "BIO101");
        register(course("u-student2", "C50002", "BIO101"));
        // A registered device's grade goes straight to the gradebook; an unregistered device's
        // grade is held.
        logic.saveGradeEscrows(Arrays.asList(escrow("G2", "C50002", 8), escrow("G2", "C5000F", 3)));
        assertEquals("8.0", score("BIO101", "G2", "u-student2"));
        assertEquals("C5000F", held("G2").getExternalDeviceId());

        logic.addToExistingGradeEscrow(escrow("G2", "C5000F", 2));
        // Adds to the held grade instead of replacing it: 3 + 2 = 5.
        assertEquals(5, held("G2").getPointsEarned(), 0);

        // Removes both the gradebook item and the escrow held for it.
        impl().deleteGradesForAssignment("G2");
        assertFalse(gradebook().isAssignmentDefined("BIO101", "G2"));
        assertNull(held("G2"));
    }

    @Test
    public void scoresSetByUserReachTheGradebook() throws Exception {
        signIn("instructor1", "BIO101");
        logic.createGradebookItem("G3", 20);
        logic.exportIndividualGrade("u-student2", "G3", 5, 10, true, false);
        // 5 of 10 points is half, and half of the item's 20 points is 10.
        assertEquals("scaled to the item's 20 points", "10.0", score("BIO101", "G3", "u-student2"));
        logic.updateUserScores(Collections.singletonMap("u-student3", "12"), "G3", 20, true, false);
        // A score set from a string reads back as written, "12", not "12.0".
        assertEquals("12", score("BIO101", "G3", "u-student3"));

        external.addSakaiGradebookColumn("G3 in Sakai", 10);
        logic.updateSakaiUserScores(Collections.singletonMap("u-student1", "8"), "G3 in Sakai", 10, true, false);
        assertEquals("8", score("BIO101", "G3 in Sakai", "u-student1"));
        external.addSakaiGradebookColumn("G3 without points", 0);
        // A column created with 0 points comes back ungraded.
        assertTrue(gradebook().getAssignment("BIO101", "G3 without points").getUngraded());
    }

    @Test
    public void gradingChecksRefuseOtherCoursesAndNonGraders() throws Exception {
        signIn("instructor1", "BIO101");
        assertEquals(INVALID_COURSE,
                logic.checkCanWriteEscrow(new GradeEscrow("CHEM201", "G4", "C50004", 1, 10), "BIO101", "u-instructor1"));
        assertEquals(NO_ERROR, logic.checkCanUpdateUserScores("BIO101", "u-instructor1"));
        // The user passed in decides, not the signed-in one: instructor1 is signed in here.
        assertEquals(NO_PERMISSIONS, logic.checkCanUpdateUserScores("BIO101", "u-student1"));
        assertEquals(NO_PERMISSIONS, logic.checkCanExportIndividualGrade(escrow("G4", "", 1), "BIO101", "u-student1"));

        signIn("student1", "BIO101");
        assertThrows(GradeException.class, () -> impl().findEscrowsForUnregisteredDevices("BIO101"));
    }

    @Test
    public void postGradeThrowsForEachGradingError() throws Exception {
        signIn("instructor1", "BIO101");
        // C5000E belongs to no one, so this grade goes to escrow.
        logic.postGrade("G5", "C5000E", 3, 10, false, false);
        // Posting again without the last flag set refuses to replace the held grade.
        assertThrows(GradebookScoreAlreadyExistsException.class, () -> logic.postGrade("G5", "C5000E", 4, 10, false, false));
        // With the extra true argument, the check accepts the escrow that already exists.
        assertEquals(NO_ERROR, logic.checkCanWriteEscrow(escrow("G5", "C5000E", 4), "BIO101", "u-instructor1", true));
        // With the last flag set, a device that has no score yet is refused.
        assertThrows(GradebookScoreDoesNotExistException.class, () -> logic.postGrade("G5", "C5000D", 4, 10, false, true));
        // Five characters, one fewer than the IDs accepted above.
        assertThrows(InvalidGradeDeviceIdException.class, () -> logic.postGrade("G5", "C5000", 4, 10, false, false));
        // assertThrows also passes for any subclass, so this proves only that some GradeException
        // is thrown.
        assertThrows(GradeException.class, () -> logic.postGrade("G5", "C5000C", 4, 10, true, true));

        signIn("student1", "BIO101");
        assertThrows(GradeEscrowRightsException.class, () -> logic.postGrade("G5", "C5000C", 4, 10, false, false));

        // a Teaching Assistant who may grade in the tool but not in Sakai's gradebook
        signIn("instructor1", "BIO101");
        AuthzGroupService authz = ComponentManager.get(AuthzGroupService.class);
        AuthzGroup realm = authz.getAuthzGroup("/site/BIO101");
        realm.getRole("Teaching Assistant").allowFunction("turningtool.grade.write.any");
        // This test never revokes the grant.
        authz.save(realm);
        signIn("ta1", "BIO101");
        assertThrows(SakaiGradebookRightsException.class, () -> logic.postGrade("G5", "C5000C", 4, 10, false, false));
    }
}
