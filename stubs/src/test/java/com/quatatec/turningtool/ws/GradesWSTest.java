package com.quatatec.turningtool.ws;

import static com.quatatec.turningtool.ws.Ws.call;
import static com.quatatec.turningtool.ws.Ws.children;
import static com.quatatec.turningtool.ws.Ws.creds;
import static com.quatatec.turningtool.ws.Ws.el;
import static com.quatatec.turningtool.ws.Ws.fault;
import static com.quatatec.turningtool.ws.Ws.grade;
import static com.quatatec.turningtool.ws.Ws.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.thread_local.cover.ThreadLocalManager;
import org.w3c.dom.Element;

import com.quatatec.turningtool.logic.TurningToolLogic;
import com.quatatec.turningtool.logic.TurningToolLogicImpl;
import com.quatatec.turningtool.model.GradeEscrow;

/** Over HTTP: GradesWS, with scores checked in the Sakai gradebook of the student. */
public class GradesWSTest {

    private static final String SITE = "BIO101";

    @BeforeClass
    public static void start() throws Exception {
        Ws.start();
        Ws.register("student1", SITE, "111AAA");
        Ws.register("student2", SITE, "222BBB");
        Ws.register("student3", SITE, "333CCC");
    }

    @AfterClass
    public static void stop() throws Exception {
        Ws.stop();
    }

    /** Calls a GradesWS operation as instructor1 in BIO101; answers the response element. */
    private static Element grades(String op, String... children) throws Exception {
        String[] all = new String[children.length + 1];
        all[0] = creds("instructor1") + el("siteId", SITE);
        System.arraycopy(children, 0, all, 1, children.length);
        Element response = call("GradesWS", op, all);
        assertNull(fault(response));
        return response;
    }

    private static String score(String item, String studentId) {
        return Ws.score(SITE, item, studentId);
    }

    /** Asserts that the response lists no GradingErrorDto. */
    private static void ok(Element response) {
        assertEquals("[]", errors(response).toString());
    }

    /** The device IDs and messages of the GradingErrorDtos of a response. */
    private static List<String> errors(Element response) {
        List<String> errors = new ArrayList<String>();
        for (Element e : children(response, "return"))
            errors.add(text(e, "deviceId") + ":" + text(e, "errorMessage"));
        return errors;
    }

    private static String item(String item, String device, double earned, double possible) {
        return el("itemTitle", item) + el("deviceId", device) + el("pointsEarned", earned)
                + el("pointsPossible", possible);
    }

    @Test
    public void gradebookItems() throws Exception {
        ok(grades("createGradebookItem", el("itemTitle", "Homework 1"), el("pointsPossible", 20)));
        List<String> items = new ArrayList<String>();
        for (Element i : children(grades("listGradebookItems"), "return"))
            items.add(text(i, "title") + ":" + text(i, "pointsPossible"));
        assertTrue(items.toString(), items.contains("Homework 1:20.0"));
    }

    @Test
    public void individualScoresReachTheStudentsGradebook() throws Exception {
        ok(grades("postIndividualScore", item("Quiz 1", "111AAA", 7, 10)));
        assertEquals("7.0", score("Quiz 1", "u-student1"));
        ok(grades("postIndividualScoreByDto", grade("sessionGradeDto", "Quiz 2", "222BBB", null, 4, 5)));
        assertEquals("4.0", score("Quiz 2", "u-student2"));
        assertNull(score("Quiz 1", "u-student2"));
        // replaced
        ok(grades("overrideIndividualScore", item("Quiz 1", "111AAA", 9, 10)));
        assertEquals("9.0", score("Quiz 1", "u-student1"));
        ok(grades("overrideIndividualScoreByDto", grade("sessionGradeDto", "Quiz 2", "222BBB", null, 2, 5)));
        assertEquals("2.0", score("Quiz 2", "u-student2"));
    }

    @Test
    public void addToAScoreAndRefuseASecondPost() throws Exception {
        ok(grades("postIndividualScore", item("Quiz 8", "111AAA", 3, 10)));
        ok(grades("postIndividualScoreByDto", grade("sessionGradeDto", "Quiz 8", "222BBB", null, 4, 10)));
        // increased
        ok(grades("addToIndividualScore", item("Quiz 8", "111AAA", 2, 10)));
        assertEquals("5.0", score("Quiz 8", "u-student1"));
        ok(grades("addToIndividualScoreByDto", grade("sessionGradeDto", "Quiz 8", "222BBB", null, 1, 10)));
        assertEquals("5.0", score("Quiz 8", "u-student2"));
        // a second post of a score that exists is refused, per item
        assertEquals(2, errors(grades("postScores", grade("sessionGradeDtos", "Quiz 8", "111AAA", null, 9, 10),
                grade("sessionGradeDtos", "Quiz 8", "222BBB", null, 9, 10))).size());
        assertEquals("5.0", score("Quiz 8", "u-student1"));
    }

    @Test
    public void manyScores() throws Exception {
        // by device: one bad device ID among them is listed, the others are posted
        List<String> errors = errors(grades("postScores", grade("sessionGradeDtos", "Quiz 3", "111AAA", null, 1, 3),
                grade("sessionGradeDtos", "Quiz 3", "222BBB", null, 2, 3),
                grade("sessionGradeDtos", "Quiz 3", "XYZ", null, 3, 3)));
        assertEquals(errors.toString(), 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("XYZ:The Device ID for this record is formatted"));
        assertEquals("1.0", score("Quiz 3", "u-student1"));
        assertEquals("2.0", score("Quiz 3", "u-student2"));
        // by user: the user EID decides whose score it is, whatever device answered
        ok(grades("postScoresRM", grade("sessionGradeDtos", "Quiz 4", "ABC123", "student3", 4, 5),
                grade("sessionGradeDtos", "Quiz 4", "ABC124", "student1", 5, 5)));
        assertEquals("4.0", score("Quiz 4", "u-student3"));
        assertEquals("5.0", score("Quiz 4", "u-student1"));
    }

    @Test
    public void overrideAllByDeviceAndByUser() throws Exception {
        ok(grades("postScores", grade("sessionGradeDtos", "Quiz 9", "111AAA", null, 1, 3),
                grade("sessionGradeDtos", "Quiz 9", "222BBB", null, 2, 3)));
        // by device
        ok(grades("postScoresOverrideAll", grade("sessionGradeDtos", "Quiz 9", "111AAA", null, 3, 3),
                grade("sessionGradeDtos", "Quiz 9", "222BBB", null, 0, 3)));
        assertEquals("3.0", score("Quiz 9", "u-student1"));
        assertEquals("0.0", score("Quiz 9", "u-student2"));
        // by user EID
        ok(grades("postScoresRM", grade("sessionGradeDtos", "Quiz 10", "ABC125", "student3", 4, 5)));
        ok(grades("postScoresOverrideAllRM", grade("sessionGradeDtos", "Quiz 10", "ABC125", "student3", 2, 5),
                grade("sessionGradeDtos", "Quiz 10", "ABC126", "student2", 1, 5)));
        assertEquals("2.0", score("Quiz 10", "u-student3"));
        assertEquals("1.0", score("Quiz 10", "u-student2"));
    }

    @Test
    public void missingTitleOrDevice() throws Exception {
        assertEquals("UNSPECIFIED", text(grades("postIndividualScore", item("", "111AAA", 1, 1)), "itemTitle"));
        Element response = grades("postIndividualScoreByDto", grade("sessionGradeDto", "Quiz 6", "", null, 1, 1));
        assertEquals("UNSPECIFIED", text(response, "deviceId"));
        assertEquals("You must specify a device id", text(response, "errorMessage"));
        assertEquals("You must provide a title for the gradebook item.",
                text(grades("createGradebookItem", el("itemTitle", ""), el("pointsPossible", 5)), "errorMessage"));
    }

    @Test
    public void scoreOfAnUnregisteredDeviceStaysInEscrow() throws Exception {
        ok(grades("postIndividualScore", item("Quiz 5", "ABCDEF", 5, 10)));
        for (String student : new String[] { "u-student1", "u-student2", "u-student3" })
            assertNull(score("Quiz 5", student));
        TurningToolLogicImpl logic = (TurningToolLogicImpl) ComponentManager.get(TurningToolLogic.class);
        List<String> escrowed = new ArrayList<String>();
        try {
            Ws.signIn("instructor1", SITE);
            for (GradeEscrow e : logic.findEscrowsForUnregisteredDevices(SITE))
                escrowed.add(e.getExternalItemId() + ":" + e.getExternalDeviceId() + ":" + e.getPointsEarned());
        } finally {
            ThreadLocalManager.clear();
        }
        assertTrue(escrowed.toString(), escrowed.contains("Quiz 5:ABCDEF:5.0"));
        // once a student registers the device, the score reaches the student's gradebook
        Ws.register("student3", SITE, "ABCDEF");
        assertEquals("5.0", score("Quiz 5", "u-student3"));
    }

    @Test
    public void teacherWithoutRightsInTheSite() throws Exception {
        // instructor2 teaches CHEM201 only
        Element response = call("GradesWS", "postIndividualScore", creds("instructor2"), el("siteId", SITE),
                item("Quiz 7", "111AAA", 1, 1));
        assertNull(fault(response));
        assertTrue(text(response, "errorMessage"), text(response, "errorMessage").contains("does not have rights"));
        assertNull(score("Quiz 7", "u-student1"));
    }
}
