/*
 * Checks ResponseMapper's XML from both sides: participant lists read back through
 * TurningToolDownloadRoster, error responses, and parsing of grade-export XML. Each test builds
 * its input, maps it, then parses the result with a default DOM parser and checks elements,
 * attributes or the returned Hashtable entries. The helpers build CourseParticipant fixtures with
 * ordered device mappings and read the first element with a given tag.
 */
package com.quatatec.turningtool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quatatec.turningtool.exception.WSException;
import com.quatatec.turningtool.exception.WSFault;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.DeviceIdMapping;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;
import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResponseMapperTest {

	@Test
	public void participantXmlIsReadBackByTheRosterDownload() throws Exception {
		// ResponseWare ID first in the map, so only a card/ware split puts the card ID first.
		List<CourseParticipantDto> dtos = Arrays.asList(
				new CourseParticipantDto(participant("eid-ann", "Ann", "12345678", "1A2B3C"), true),
				new CourseParticipantDto(participant("eid-bob", "Bob", "ABCDEF12"), true));

		// The mapper's participant-list XML goes straight into the roster import, so this test
		// fails if either side changes its element layout.
		String roster = new TurningToolDownloadRoster().importParticipantList(
				ResponseMapper.getParticipantListResponse(dtos, null), "site1", "Course 1");

		// Results are keyed by the userid text, so the assertions do not depend on the order in
		// which participants appear in the roster.
		Map<String, List<String>> devicesByUser = new HashMap<String, List<String>>();
		Map<String, String> firstNameByUser = new HashMap<String, String>();
		Element participants = (Element) parse(roster).getElementsByTagName("participants").item(0);
		NodeList list = participants.getElementsByTagName("participant");
		for (int i = 0; i < list.getLength(); i++) {
			Element participant = (Element) list.item(i);
			String userId = text(participant, "userid");
			List<String> devices = new ArrayList<String>();
			NodeList deviceNodes = participant.getElementsByTagName("device");
			for (int j = 0; j < deviceNodes.getLength(); j++) {
				devices.add(deviceNodes.item(j).getTextContent());
			}
			devicesByUser.put(userId, devices);
			firstNameByUser.put(userId, text(participant, "firstname"));
		}
		// The expected device order is the reverse of the order in which the devices went into the
		// map.
		assertEquals(Arrays.asList("1A2B3C", "12345678"), devicesByUser.get("eid-ann"));
		assertEquals(Collections.singletonList("ABCDEF12"), devicesByUser.get("eid-bob"));
		assertEquals("Bob", firstNameByUser.get("eid-bob"));
		// Exactly two entries means the import gave neither an extra participant nor a second
		// entry for the same user.
		assertEquals(2, devicesByUser.size());
		// A truncated document with unclosed elements must be rejected with
		// IllegalArgumentException rather than give an empty roster.
		assertThrows(IllegalArgumentException.class,
				() -> new TurningToolDownloadRoster().importParticipantList("<root><responsedata>", "site1", "Course 1"));
	}

	@Test
	public void errorResponseHoldsFaultAndMessageOnly() throws Exception {
		WSException exception = new WSException(WSFault.AuthenticationException, "bad <login>");

		// The response parses at all only if the '<' and '>' in the message were escaped, because
		// raw markup would make it malformed.
		Document response = parse(ResponseMapper.getAuthenticationResponse(false, exception));

		Element error = (Element) response.getDocumentElement().getElementsByTagName("error").item(0);
		assertEquals("AuthenticationException", error.getAttribute("fault"));
		assertEquals("bad <login>", error.getTextContent());
		// A failed call carries no responsedata element, only the error.
		assertEquals(0, response.getElementsByTagName("responsedata").getLength());
	}

	@Test
	public void exportDataThatDoesNotParseIsInvalid() {
		// courseId is never closed, so parsing fails and validXml is the string "false" rather
		// than a thrown exception.
		assertEquals("false", ResponseMapper.validateExportGradeData("<root><courseId>s1</root>").get("validXml"));
	}

	@Test
	public void exportDataGivesItsFieldsAndGradesByUser() {
		String xml = "<root><courseId>s1</courseId><gradeName>Quiz 1</gradeName><maxscore>10</maxscore>"
				+ "<participants><participant userid=\"eid-ann\" pointsEarned=\"7.5\"/>"
				+ "<participant userid=\"eid-bob\" pointsEarned=\"3\"/></participants></root>";

		Hashtable<String, String> data = ResponseMapper.validateExportGradeData(xml);
		// Grades are keyed by the participant's userid attribute, and pointsEarned "3" reads back
		// as 3.0.
		Hashtable<String, SessionGradeDto> grades = ResponseMapper.getPartGradeData(xml);

		assertEquals("true", data.get("validXml"));
		assertEquals("s1", data.get("courseId"));
		assertEquals("Quiz 1", data.get("gradeName"));
		assertEquals("10", data.get("maxscore"));
		assertEquals(2, grades.size());
		assertEquals(7.5, grades.get("eid-ann").getPointsEarned(), 0);
		assertEquals(3.0, grades.get("eid-bob").getPointsEarned(), 0);
	}

	private static CourseParticipant participant(String eid, String firstName, String... deviceIds) {
		CourseParticipant participant = new CourseParticipant();
		// userId differs from the EID, so the roster assertions keyed by "eid-ann" show that the
		// roster uses the EID.
		participant.setUserId("id-" + eid);
		participant.setUserEid(eid);
		participant.setFirstName(firstName);
		participant.setLastName("Smith");
		// LinkedHashMap keeps the device IDs in argument order, which the device-order assertion
		// relies on.
		Map<String, DeviceIdMapping> map = new LinkedHashMap<String, DeviceIdMapping>();
		for (String deviceId : deviceIds) {
			DeviceIdMapping mapping = new DeviceIdMapping();
			mapping.setExternalDeviceId(deviceId);
			map.put(deviceId, mapping);
		}
		participant.setDeviceMappingMap(map);
		return participant;
	}

	private static String text(Element parent, String name) {
		// Takes the first descendant with this tag; if there is none, item(0) is null and the call
		// throws NullPointerException.
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
