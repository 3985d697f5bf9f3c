package com.quatatec.turningtool.ws;

import static com.quatatec.turningtool.ws.Ws.el;
import static com.quatatec.turningtool.ws.Ws.phoenix;
import static com.quatatec.turningtool.ws.Ws.score;
import static com.quatatec.turningtool.ws.Ws.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.quatatec.turningtool.util.WebServiceProps;

/** Over HTTP: PhoenixWS, plain credentials in, XML text out. */
public class PhoenixWSTest {

    @BeforeClass
    public static void start() throws Exception {
        Ws.start();
        Ws.register("student1", "BIO101", "111AAA");
        Ws.register("student1", "BIO101", "11112222");
        Ws.register("student1", "BIO101", "111BBB");
        // eleven devices: the oldest is left out
        for (int i = 0; i <= 10; i++)
            Ws.register("student2", "BIO101", String.format("2000%02X", i));
    }

    @AfterClass
    public static void stop() throws Exception {
        Ws.stop();
    }

    private static String creds(String eid, String password) {
        return el("userId", eid) + el("password", password);
    }

    /** The Phoenix answer's error as "fault: message", or null. */
    private static String error(Element root) {
        Element error = (Element) root.getElementsByTagName("error").item(0);
        return error == null ? null : error.getAttribute("fault") + ": " + error.getTextContent();
    }

    private static String export(String eid, String xml) throws Exception {
        Element root = phoenix("exportGrade", creds(eid, eid + "-pw"), el("xml", xml));
        return error(root) != null ? error(root) : text(root, "gradeexported");
    }

    @Test
    public void signInInstitutionsAndCourses() throws Exception {
        assertEquals("true", text(phoenix("authenticateUser", creds("instructor1", "instructor1-pw")), "authenticated"));
        assertEquals("false", text(phoenix("authenticateUser", creds("instructor1", "wrong")), "authenticated"));

        Element institution = (Element) phoenix("getInstitutionList", creds("instructor1", "instructor1-pw"))
                .getElementsByTagName("institution").item(0);
        assertEquals(WebServiceProps.getInstance().getInstituteName(), institution.getAttribute("name"));
        assertEquals("Stand-in University", institution.getAttribute("name"));

        NodeList courses = phoenix("getCourseList", creds("instructor1", "instructor1-pw"))
                .getElementsByTagName("course");
        assertEquals(1, courses.getLength());
        assertEquals("BIO101", ((Element) courses.item(0)).getAttribute("id"));
        assertEquals("Biology 101", ((Element) courses.item(0)).getAttribute("name"));
        assertTrue(error(phoenix("getCourseList", creds("instructor1", "wrong"))).startsWith("AuthenticationException"));
    }

    @Test
    public void participantsWithTheirNewestDevices() throws Exception {
        Element root = phoenix("getParticipantList", creds("instructor1", "instructor1-pw"), el("courseId", "BIO101"));
        assertNull(error(root));
        Map<String, Element> details = new HashMap<String, Element>();
        NodeList participants = root.getElementsByTagName("participant");
        for (int i = 0; i < participants.getLength(); i++) {
            Element p = (Element) participants.item(i);
            details.put(p.getAttribute("userid"), (Element) p.getElementsByTagName("participantdetails").item(0));
        }
        assertFalse(details.containsKey("ta1"));
        assertEquals("Sam", details.get("student1").getAttribute("firstName"));
        assertEquals("111BBB,111AAA", details.get("student1").getAttribute("deviceId"));
        assertEquals("11112222", details.get("student1").getAttribute("deviceWareId"));
        assertEquals("20000A,200009,200008,200007,200006,200005,200004,200003,200002,200001",
                details.get("student2").getAttribute("deviceId"));
        assertEquals("", details.get("student3").getAttribute("deviceId"));
        assertTrue(error(phoenix("getParticipantList", creds("instructor1", "instructor1-pw"), el("courseId", "NOSUCH")))
                .contains("NOSUCH"));
    }

    @Test
    public void exportGrades() throws Exception {
        String xml = "<root><courseId>BIO101</courseId><gradeName>Final</gradeName><maxscore>10</maxscore><participants>"
                + "<participant userid=\"student1\" pointsEarned=\"7.5\"/><participant userid=\"student2\" "
                + "pointsEarned=\"8\"/><participant userid=\"student4\" pointsEarned=\"9\"/></participants></root>";
        assertEquals("true", export("instructor1", xml));
        assertEquals(10.0, Ws.gradebook().getAssignment("BIO101", "Final").getPoints(), 0);
        assertEquals("7.5", score("BIO101", "Final", "u-student1"));
        assertEquals("8.0", score("BIO101", "Final", "u-student2"));
        // student4 is not in BIO101
        assertNull(score("BIO101", "Final", "u-student4"));
        // again: the column is updated
        assertEquals("true", export("instructor1", xml.replace("10</maxscore>", "20</maxscore>").replace("7.5", "15")));
        assertEquals(20.0, Ws.gradebook().getAssignment("BIO101", "Final").getPoints(), 0);
        assertEquals("15.0", score("BIO101", "Final", "u-student1"));

        // no courseId, not XML
        assertEquals("InvalidInput: Invalid input", export("instructor1", xml.replace("<courseId>BIO101</courseId>", "")));
        assertEquals("InvalidInput: Invalid input", export("instructor1", "<root><courseId>"));
        // a teacher without rights in the site makes no column
        assertEquals("GradeException: The current user: u-instructor2 does not have rights to access/modify the "
                + "gradebook for the site: BIO101", export("instructor2", xml.replace("Final", "Final 2")));
        assertFalse(Ws.gradebook().isAssignmentDefined("BIO101", "Final 2"));
    }
}
