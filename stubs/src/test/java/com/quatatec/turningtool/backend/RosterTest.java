package com.quatatec.turningtool.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sakaiproject.authz.api.AuthzGroup;
import org.sakaiproject.authz.api.AuthzGroupService;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.event.api.EventTrackingService;
import org.sakaiproject.site.api.SiteService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.quatatec.turningtool.exception.CourseException;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.DeviceIdMapping;
import com.quatatec.turningtool.model.StudentBean;
import com.quatatec.turningtool.util.DeviceComparator;
import com.quatatec.turningtool.util.ResponseMapper;
import com.quatatec.turningtool.util.TurningToolDownloadRoster;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;

/** Rosters, roster clean-up, roster XML. In BIO101 student1 has a ResponseCard and a ResponseWare ID. */
public class RosterTest extends Backend {

    private static DeviceIdMapping card;

    /**
     * The mappings saved here stay for every test in this class.
     */
    @BeforeClass
    public static void registerDevices() throws Exception {
        signIn("instructor1", "BIO101");
        card = register(course("u-student1", "4A4A4A", "BIO101"));
        register(allCourses("u-student1", "4A4A4A4A"));
    }

    private static CourseParticipant participant(List<CourseParticipant> roster, String userId) {
        for (CourseParticipant participant : roster)
            if (participant.getUserId().equals(userId))
                return participant;
        // Throws so that a missing user fails the test and prints the roster.
        throw new AssertionError(userId + " not in " + roster);
    }

    private static HashSet<String> set(String... deviceIds) {
        return new HashSet<String>(Arrays.asList(deviceIds));
    }

    @Test
    public void rostersListStudentsWithTheirDevices() throws Exception {
        signIn("instructor1", "BIO101");
        List<CourseParticipant> roster = logic.getTurningPointRoster("BIO101");
        // This roster lists only course mappings of the site; student2 appears with no devices.
        assertEquals(set("4A4A4A"), participant(roster, "u-student1").getDeviceIds());
        assertEquals(set(), participant(roster, "u-student2").getDeviceIds());
        // The all-device roster adds the user's all-courses mapping.
        assertEquals(set("4A4A4A", "4A4A4A4A"),
                participant(logic.getTurningPointRosterForAllDevice("BIO101"), "u-student1").getDeviceIds());

        StudentBean devices = participant(logic.getTurningPointDeviceRoster("BIO101"), "u-student1").getStudentBean();
        // The course mapping's ID comes back as the ResponseCard, the all-courses one as the
        // ResponseWare.
        assertEquals("4A4A4A", devices.getResponseCard());
        assertEquals("4A4A4A4A", devices.getResponseWare());

        List<String> unregistered = new ArrayList<String>();
        for (CourseParticipant participant : logic.getUnregisteredParticipants("BIO101"))
            unregistered.add(participant.getUserId());
        assertTrue(unregistered.contains("u-student2"));
        assertFalse(unregistered.contains("u-student1"));
        // Instructors are not counted as unregistered participants.
        assertFalse(unregistered.contains("u-instructor1"));
    }

    @Test
    public void aRosterTakesItsOwnSitesStudentsAndMappings() throws Exception {
        signIn("instructor2", "CHEM201");
        register(course("u-student2", "2C2C2C", "CHEM201"));
        signIn("admin", "BIO101");
        // student2's CHEM201 course mapping does not show in the BIO101 roster.
        assertEquals(null, participant(logic.getTurningPointDeviceRoster("BIO101"), "u-student2")
                .getStudentBean().getResponseCard());
        List<CourseParticipant> chemistry = logic.getTurningPointRoster("CHEM201");
        // Fails unless student4 is on the CHEM201 roster.
        participant(chemistry, "u-student4");
        assertEquals(set("2C2C2C"), participant(chemistry, "u-student2").getDeviceIds());
    }

    @Test
    public void aStudentMayNotReadTheRoster() throws Exception {
        signIn("student1", "BIO101");
        // Reading the roster needs more than a student's rights.
        assertThrows(CourseException.class, () -> logic.getTurningPointRoster("BIO101"));
    }

    @Test
    public void rosterXmlGivesEachParticipantsDevices() throws Exception {
        signIn("instructor1", "BIO101");
        List<CourseParticipantDto> dtos = new ArrayList<CourseParticipantDto>();
        for (CourseParticipant participant : logic.getTurningPointRosterForAllDevice("BIO101")) {
            // Sorted first because the XML lists devices in map order and the assertion below
            // compares lists.
            participant.setDeviceMappingMap(DeviceComparator.getSortedDeviceIdMap(participant.getDeviceMappingMap()));
            dtos.add(new CourseParticipantDto(participant, true));
        }
        String roster = new TurningToolDownloadRoster().importParticipantList(
                ResponseMapper.getParticipantListResponse(dtos, null), "BIO101", "Biology 101");

        Map<String, List<String>> devicesByEid = new HashMap<String, List<String>>();
        NodeList participants = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(roster))).getElementsByTagName("participant");
        for (int i = 0; i < participants.getLength(); i++) {
            Element participant = (Element) participants.item(i);
            List<String> devices = new ArrayList<String>();
            NodeList nodes = participant.getElementsByTagName("device");
            // Empty device elements are dropped, so a participant without devices gets an empty
            // list.
            for (int j = 0; j < nodes.getLength(); j++)
                if (!nodes.item(j).getTextContent().isEmpty())
                    devices.add(nodes.item(j).getTextContent());
            // The userid element holds the EID ("student1"), not the user ID.
            devicesByEid.put(participant.getElementsByTagName("userid").item(0).getTextContent(), devices);
        }
        assertEquals(Arrays.asList("4A4A4A", "4A4A4A4A"), devicesByEid.get("student1"));
        assertEquals(Collections.emptyList(), devicesByEid.get("student2"));
    }

    @Test
    public void aGroupMembershipEventDeletesTheCourseMappingOfARemovedStudent() throws Exception {
        signIn("instructor1", "BIO101");
        DeviceIdMapping leaving = register(course("u-student3", "8A8A8A", "BIO101"));
        DeviceIdMapping staying = register(course("u-student1", "4C4C4C4C", "BIO101"));
        AuthzGroupService authz = ComponentManager.get(AuthzGroupService.class);
        AuthzGroup realm = authz.getAuthzGroup("/site/BIO101");
        // student3 is not added back, so no later test in this class may count on student3 being
        // in BIO101.
        realm.removeMember("u-student3");
        authz.save(realm);
        // Leaving the realm alone does not delete the mapping; the membership event below does.
        assertFalse(logic.findMappingById(leaving.getId()).getDeleted());

        EventTrackingService events = ComponentManager.get(EventTrackingService.class);
        events.post(events.newEvent(SiteService.SECURE_UPDATE_GROUP_MEMBERSHIP, "/site/BIO101/group/BIO101-lab-a", true));
        assertTrue(logic.findMappingById(leaving.getId()).getDeleted());
        // Course mappings of users still in the site stay.
        assertFalse(logic.findMappingById(card.getId()).getDeleted());
        assertFalse(logic.findMappingById(staying.getId()).getDeleted());
        signIn("admin", "BIO101");
        // The admin can still map a device for a user who has left the site.
        DeviceIdMapping left = register(course("u-student3", "8B8B8B", "BIO101"));
        events.post(events.newEvent(SiteService.SECURE_UPDATE_SITE_MEMBERSHIP, "/site/BIO101", true));
        assertTrue("a site membership event too", logic.findMappingById(left.getId()).getDeleted());

        // an event of another site leaves the current site's roster alone, and its own students' mappings too
        signIn("instructor2", "CHEM201");
        DeviceIdMapping other = register(course("u-student4", "4D4D4D", "CHEM201"));
        signIn("instructor1", "BIO101");
        events.post(events.newEvent(SiteService.SECURE_UPDATE_GROUP_MEMBERSHIP, "/site/CHEM201", true));
        assertFalse(logic.findMappingById(other.getId()).getDeleted());
    }
}
