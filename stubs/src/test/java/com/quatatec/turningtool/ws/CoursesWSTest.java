package com.quatatec.turningtool.ws;

import static com.quatatec.turningtool.ws.Ws.call;
import static com.quatatec.turningtool.ws.Ws.children;
import static com.quatatec.turningtool.ws.Ws.creds;
import static com.quatatec.turningtool.ws.Ws.el;
import static com.quatatec.turningtool.ws.Ws.enc;
import static com.quatatec.turningtool.ws.Ws.fault;
import static com.quatatec.turningtool.ws.Ws.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.component.cover.ServerConfigurationService;
import org.w3c.dom.Element;

import com.quatatec.turningtool.logic.TurningToolLogic;

/** Over HTTP: CoursesWS and FunctionalCapabilityWS, and their faults. */
public class CoursesWSTest {

    @BeforeClass
    public static void start() throws Exception {
        Ws.start();
        Ws.register("student1", "BIO101", "111AAA");
        Ws.register("student2", "BIO101", "222BBB");
    }

    @AfterClass
    public static void stop() throws Exception {
        Ws.stop();
    }

    private static List<String> courses(String eid) throws Exception {
        Element response = call("CoursesWS", "getTaughtCourses", creds(eid));
        assertNull(fault(response));
        List<String> ids = new ArrayList<String>();
        for (Element course : children(response, "return"))
            ids.add(text(course, "siteId") + ":" + text(course, "title"));
        return ids;
    }

    @Test
    public void taughtCourses() throws Exception {
        // course sites only (PROJ1 is a project), where the caller may view the tool's courses
        assertEquals(Arrays.asList("BIO101:Biology 101"), courses("instructor1"));
        assertEquals(Arrays.asList("CHEM201:Chemistry 201"), courses("instructor2"));
        assertEquals(Arrays.asList("BIO101:Biology 101", "CHEM201:Chemistry 201"), courses("admin"));
    }

    @Test
    public void classRosterHasTheStudentsWithTheirDevices() throws Exception {
        Element response = call("CoursesWS", "getClassRoster", creds("instructor1"), el("siteId", "BIO101"));
        assertNull(fault(response));
        List<String> roster = new ArrayList<String>();
        for (Element p : children(response, "return"))
            roster.add(text(p, "userId") + ":" + text(p, "firstName") + ":" + text(p, "deviceId"));
        // the students with the device each registered; not the TA (the instructor, allowed everything through
        // site.upd, is listed too: ExternalLogicImpl.isStudentUser)
        assertTrue(roster.containsAll(Arrays.asList("student1:Sam:111AAA", "student2:Kim:222BBB", "student3:Lee:")));
        assertFalse(roster.toString(), roster.toString().contains("ta1"));
    }

    @Test
    public void capabilitiesAndAlternateLogin() throws Exception {
        Element response = call("FunctionalCapabilityWS", "getFunctionalCapabilities", creds("instructor1"));
        assertNull(fault(response));
        List<String> names = new ArrayList<String>();
        for (Element c : children(response, "return"))
            names.add(text(c, "name"));
        TurningToolLogic logic = ComponentManager.get(TurningToolLogic.class);
        assertFalse(names.isEmpty());
        assertEquals(logic.getFunctionalCapabilities().size(), names.size());

        // the CAS URLs as sakai.properties builds them (empty without turningtool.casLoginUrl)
        String login = text(call("FunctionalCapabilityWS", "getAlternateLoginUrl"), "return");
        String root = ServerConfigurationService.getString("turningtool.casLoginUrl", "");
        assertEquals(root.isEmpty() ? "" : root + "?cassvc="
                + ServerConfigurationService.getString("turningtool.casServiceSpecification", "CMS") + "&casurl="
                + logic.getAuthUserIDUrl(), login == null ? "" : login);
        String logout = text(call("FunctionalCapabilityWS", "getAlternateLogoutUrl"), "return");
        assertEquals(logic.getCasLogoutUrl(), logout == null ? "" : logout);
    }

    @Test
    public void faults() throws Exception {
        // wrong password
        assertEquals("AuthenticationException: Login failed.", fault(call("CoursesWS", "getTaughtCourses",
                el("encryptedUserId", enc("instructor1")), el("encryptedPassword", enc("wrong")))));
        // unknown user, unknown site (thrown as subclasses of the declared exceptions, BadUserIdException and
        // SiteNotFoundException, which JAX-WS sends as plain faults)
        assertTrue(fault(call("FunctionalCapabilityWS", "getFunctionalCapabilities",
                el("encryptedUserId", enc("nobody")), el("encryptedPassword", enc("x")))).contains("does not exist"));
        assertTrue(fault(call("CoursesWS", "getClassRoster", creds("instructor1"), el("siteId", "NOSUCH")))
                .contains("The Site ID \"NOSUCH\" is not a valid Site ID"));
        // a teacher of another site, and a student, may not read BIO101's roster
        assertTrue(fault(call("CoursesWS", "getClassRoster", creds("instructor2"), el("siteId", "BIO101")))
                .startsWith("CourseException: "));
        assertTrue(fault(call("CoursesWS", "getClassRoster", creds("student1"), el("siteId", "BIO101")))
                .startsWith("CourseException: "));
    }
}
