package com.quatatec.turningtool.ws;

import static com.quatatec.turningtool.ws.Ws.call;
import static com.quatatec.turningtool.ws.Ws.el;
import static com.quatatec.turningtool.ws.Ws.enc;
import static com.quatatec.turningtool.ws.Ws.fault;
import static com.quatatec.turningtool.ws.Ws.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.sakaiproject.api.app.scheduler.SchedulerManager;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.component.cover.ServerConfigurationService;
import org.sakaiproject.thread_local.cover.ThreadLocalManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.quatatec.turningtool.exception.ResponseWareException;
import com.quatatec.turningtool.host.Start;
import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.logic.ResponseWarePostManager;
import com.quatatec.turningtool.logic.SiteSettingsHandler;
import com.quatatec.turningtool.logic.TurningToolLogic;
import com.quatatec.turningtool.model.TtSiteSettings;

/** The sign-in fallback, the reminder e-mail, ResponseWare and CAS tickets: the outside servers' stand-ins as the start runs them, the portal on localhost:8080. */
public class OutsideServersTest {

    private static GreenMail mail;
    private static TurningToolLogic logic;

    @BeforeClass
    public static void start() throws Exception {
        Start.boot(new File("sakai-home"));
        mail = Start.startOutsideServers(new File("sakai-home"));
        Ws.start(8080);
        logic = ComponentManager.get(TurningToolLogic.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        Ws.stop();
        mail.stop();
    }

    @Test
    public void signInFallsBackOnCasWhenSakaiRefusesThePassword() throws Exception {
        // instructor1's CAS password is not the Sakai one
        String casPassword = el("encryptedPassword", enc("cas-instructor1-pw"));
        assertEquals("BIO101", text(call("CoursesWS", "getTaughtCourses", el("encryptedUserId", enc("instructor1")),
                casPassword), "siteId"));
        assertEquals("AuthenticationException: Login failed.", fault(call("CoursesWS", "getTaughtCourses",
                el("encryptedUserId", enc("instructor1")), el("encryptedPassword", enc("wrong")))));
    }

    @Test
    public void shibbolethSignIn() {
        String portal = ServerConfigurationService.getPortalUrl();
        assertTrue(logic.authenticateShibbolethUser("student1", "cas-student1-pw", portal));
        assertFalse(logic.authenticateShibbolethUser("student1", "wrong", portal));
    }

    @Test
    public void aCasTicketNamesItsUserOnce() throws Exception {
        String service = ServerConfigurationService.getString("turningtool.casServiceSpecification");
        HttpURLConnection login = (HttpURLConnection) new URL(logic.getCasLoginUrl() + "?service=" + service)
                .openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("username=student2&password=cas-student2-pw".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, login.getResponseCode());
        String ticket = login.getHeaderField("Location").replaceFirst(".*ticket=", "");
        assertEquals("student2", logic.getUserForCASTicket(ticket));
        assertNull(logic.getUserForCASTicket(ticket));
        assertEquals(ServerConfigurationService.getString("turningtool.casValidationUrl") + "?cassvc=" + service
                + "&casurl=" + logic.getAuthUserIDUrl() + "&casticket=" + ticket, logic.getCasValidationUrl(ticket));
    }

    @Test
    public void responseWareAnswersTheDeviceId() throws Exception {
        ResponseWarePostManager responseWare = ComponentManager.get(ResponseWarePostManager.class);
        String url = logic.getResponseWareUrl();
        assertEquals("5A3C91E0", responseWare.getResponseWareDeviceId("student1", "rw-student1-pw", url));
        ResponseWareException refused = assertThrows(ResponseWareException.class,
                () -> responseWare.getResponseWareDeviceId("student1", "student1-pw", url));
        assertTrue(refused.getMessage().contains("could not be validated"));
    }

    @Test
    public void theReminderJobMailsTheStudentsWithoutADevice() throws Exception {
        Ws.register("student1", "BIO101", "5A5A5A");
        TtSiteSettings settings = new TtSiteSettings();
        settings.setSiteId("BIO101");
        settings.setSendEmailWarnings(Boolean.TRUE);
        settings.setEmailWarningScheduleMinute(0);
        settings.setEmailWarningScheduleHour(8);
        settings.setEmailWarningScheduleDayOfWeek("MON");
        try {
            Ws.signIn("instructor1", "BIO101");
            logic.saveSiteSettings(settings);
            ComponentManager.get(SiteSettingsHandler.class).processSiteSettings(settings);
        } finally {
            ThreadLocalManager.clear();
        }
        // the job Quartz runs on Monday at 8, run now
        ComponentManager.get(SchedulerManager.class).getScheduler()
                .triggerJob(JobKey.jobKey("detail:deviceIdEmailReminder:BIO101", "DEFAULT"));
        // one message to undisclosed recipients: each student's copy is in that student's mailbox
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        assertEquals(2, mail.getReceivedMessages().length);
        for (String student : new String[] { "student2", "student3" }) {
            GreenMailUser user = mail.getUserManager().getUserByEmail(student + "@example.edu");
            MimeMessage received = mail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0)
                    .getMimeMessage();
            assertEquals("Please register your response device", received.getSubject());
            assertTrue(GreenMailUtil.getBody(received).contains("Biology 101"));
        }
        assertNull("a site without the tool has no page to link", ComponentManager.get(ExternalLogic.class)
                .getPortalPageUrl("PROJ1"));
    }
}
