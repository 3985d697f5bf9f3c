package com.quatatec.turningtool.util;

import com.quatatec.turningtool.exception.WSException;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;
import com.quatatec.turningtool.ws.dto.InstituteDto;
import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the XML text answers of the Phoenix web service and reads the grade export XML it is sent.
 * An answer is <code>&lt;root&gt;&lt;responsedata&gt;payload&lt;/responsedata&gt;&lt;/root&gt;</code>, or, when
 * the call failed, <code>&lt;root&gt;&lt;error fault="FAULT"&gt;message&lt;/error&gt;&lt;/root&gt;</code> with no
 * payload.
 */
public class ResponseMapper {

	private static Log log = LogFactory.getLog(ResponseMapper.class);

	/**
	 * ResponseCard device IDs have this length; any other ID is a ResponseWare one.
	 */
	private static final int RESPONSE_CARD_ID_LENGTH = 6;

	/**
	 * @param isAuthenticated whether the user signed in
	 * @param exception the failure of the call, or null
	 * @return <code>&lt;authenticated&gt;true|false&lt;/authenticated&gt;</code> in a response
	 */
	public static String getAuthenticationResponse(boolean isAuthenticated, WSException exception) {
		Document dom = createDocument();
		Element authenticated = dom.createElement("authenticated");
		authenticated.setTextContent(Boolean.toString(isAuthenticated));
		return writeResponse(dom, authenticated, exception);
	}

	/**
	 * @param institutionList the institutions, may be null
	 * @param exception the failure of the call, or null
	 * @return <code>&lt;institutions&gt;&lt;institution id name/&gt;...</code> in a response
	 */
	public static String getInstitutionListResponse(List<InstituteDto> institutionList, WSException exception) {
		Document dom = createDocument();
		Element institutions = dom.createElement("institutions");
		if (institutionList != null) {
			for (InstituteDto institute : institutionList) {
				Element institution = dom.createElement("institution");
				institution.setAttribute("id", emptyIfNull(institute.getInstitutionId()));
				institution.setAttribute("name", emptyIfNull(institute.getInstitutionName()));
				institutions.appendChild(institution);
			}
		}
		return writeResponse(dom, institutions, exception);
	}

	/**
	 * @param courseList the courses, may be null
	 * @param exception the failure of the call, or null
	 * @return <code>&lt;courses&gt;&lt;course id name/&gt;...</code> in a response, id being the site id
	 * and name its title
	 */
	public static String getCourseListResponse(List<CourseSiteView> courseList, WSException exception) {
		Document dom = createDocument();
		Element courses = dom.createElement("courses");
		if (courseList != null) {
			for (CourseSiteView site : courseList) {
				Element course = dom.createElement("course");
				course.setAttribute("id", emptyIfNull(site.getSiteId()));
				course.setAttribute("name", emptyIfNull(site.getTitle()));
				courses.appendChild(course);
			}
		}
		return writeResponse(dom, courses, exception);
	}

	/**
	 * Gives the participants as TurningToolDownloadRoster.importParticipantList reads them: each
	 * <code>&lt;participant userid="EID"&gt;</code> holds one <code>participantdetails</code> element whose
	 * deviceId lists the ResponseCard IDs and deviceWareId the other IDs, each comma-joined in the
	 * order of the participant's device IDs.
	 *
	 * @param participantList the participants, may be null
	 * @param exception the failure of the call, or null
	 * @return <code>&lt;participants&gt;...</code> in a response
	 */
	public static String getParticipantListResponse(List<CourseParticipantDto> participantList, WSException exception) {
		Document dom = createDocument();
		Element participants = dom.createElement("participants");
		if (participantList != null) {
			for (CourseParticipantDto dto : participantList) {
				List<String> cards = new ArrayList<String>();
				List<String> wares = new ArrayList<String>();
				for (String deviceId : getAllDeviceIds(dto)) {
					// Only the length decides: an id of exactly six characters goes to deviceId,
					// anything else, an empty string included, to deviceWareId. A null entry
					// throws here. With 123456, ABCDEFGH and 654321 the attributes are deviceId
					// "123456,654321" and deviceWareId "ABCDEFGH".
					if (deviceId.length() == RESPONSE_CARD_ID_LENGTH) {
						cards.add(deviceId);
					} else {
						wares.add(deviceId);
					}
				}
				Element details = dom.createElement("participantdetails");
				details.setAttribute("firstName", emptyIfNull(dto.getFirstName()));
				details.setAttribute("lastName", emptyIfNull(dto.getLastName()));
				// An empty list joins to an empty attribute, which the roster reader treats as
				// absent.
				details.setAttribute("deviceId", String.join(",", cards));
				details.setAttribute("deviceWareId", String.join(",", wares));
				Element participant = dom.createElement("participant");
				// An empty userid makes the roster reader leave the participant out.
				participant.setAttribute("userid", emptyIfNull(dto.getUserId()));
				participant.appendChild(details);
				participants.appendChild(participant);
			}
		}
		return writeResponse(dom, participants, exception);
	}

	/**
	 * @param isGradeExported whether the grades were exported
	 * @param exception the failure of the call, or null
	 * @return <code>&lt;gradeexported&gt;true|false&lt;/gradeexported&gt;</code> in a response
	 */
	public static String exportGradeResponse(boolean isGradeExported, WSException exception) {
		Document dom = createDocument();
		Element exported = dom.createElement("gradeexported");
		exported.setTextContent(Boolean.toString(isGradeExported));
		return writeResponse(dom, exported, exception);
	}

	/**
	 * Reads the grade export XML. validXml is "false" when the text does not parse, "true" otherwise;
	 * courseId, gradeName and maxscore are added only when their element holds some text.
	 *
	 * @param xml the grade export XML
	 * @return validXml and whichever of courseId, gradeName and maxscore are present
	 */
	public static Hashtable<String, String> validateExportGradeData(String xml) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		Document dom;
		try {
			dom = parse(xml);
		} catch (SAXException | IOException e) {
			// Only the parser message is logged, not the stack trace; the caller sees just
			// validXml "false".
			log.warn("Grade export data is not valid XML: " + e.getMessage());
			result.put("validXml", "false");
			return result;
		}
		result.put("validXml", "true");
		for (String name : new String[] {"courseId", "gradeName", "maxscore"}) {
			// getElementsByTagName searches the whole document at any depth; only the first match
			// in document order is read and later ones are ignored.
			NodeList found = dom.getElementsByTagName(name);
			if (found.getLength() > 0) {
				// Whitespace-only text counts as absent, and stored values are trimmed; maxscore
				// is kept as text and not checked to be a number.
				String value = found.item(0).getTextContent().trim();
				if (value.length() > 0) {
					result.put(name, value);
				}
			}
		}
		return result;
	}

	/**
	 * Reads the grades of the grade export XML: one per <code>participant</code> element that has a
	 * userid attribute.
	 *
	 * @param xml the grade export XML, already checked by validateExportGradeData
	 * @return user EID to a grade holding that EID and the points earned
	 * @throws IllegalArgumentException if the text does not parse
	 * @throws NumberFormatException if a pointsEarned attribute is missing or not a number
	 */
	public static Hashtable<String, SessionGradeDto> getPartGradeData(String xml) {
		Document dom;
		try {
			dom = parse(xml);
		} catch (SAXException | IOException e) {
			throw new IllegalArgumentException("Grade export data is not valid XML", e);
		}
		Hashtable<String, SessionGradeDto> result = new Hashtable<String, SessionGradeDto>();
		NodeList participants = dom.getElementsByTagName("participant");
		// Matches participant elements at any depth, not just under one parent.
		for (int i = 0; i < participants.getLength(); i++) {
			Element participant = (Element) participants.item(i);
			// getAttribute returns an empty string, never null, when the attribute is missing, so
			// one check covers both.
			String userEid = participant.getAttribute("userid");
			if (userEid.length() == 0) {
				continue;
			}
			SessionGradeDto grade = new SessionGradeDto();
			grade.setUserId(userEid);
			grade.setPointsEarned(Double.parseDouble(participant.getAttribute("pointsEarned")));
			// A repeated userid keeps only the later participant's grade.
			result.put(userEid, grade);
		}
		return result;
	}

	/**
	 * The participant's device IDs: deviceIds when the DTO holds them, else its single deviceId.
	 */
	private static List<String> getAllDeviceIds(CourseParticipantDto dto) {
		// A non-null deviceIds wins even when empty; the single deviceId is then ignored and no
		// device is listed.
		if (dto.getDeviceIds() != null) {
			return dto.getDeviceIds();
		}
		if (dto.getDeviceId() == null || dto.getDeviceId().length() == 0) {
			return Collections.<String>emptyList();
		}
		return Collections.singletonList(dto.getDeviceId());
	}

	/**
	 * Puts the payload, or the error when there is an exception, under a new root element and writes
	 * the document out.
	 */
	private static String writeResponse(Document dom, Element payload, WSException exception) {
		Element root = dom.createElement("root");
		// A DOM document takes only one document element, so each response needs the fresh
		// document from createDocument; appending a second root would throw.
		dom.appendChild(root);
		// On failure the payload the caller built is dropped, not written.
		if (exception != null) {
			Element error = dom.createElement("error");
			// A null fault gives an empty attribute instead of throwing.
			error.setAttribute("fault", exception.getFault() == null ? "" : exception.getFault().name());
			error.setTextContent(emptyIfNull(exception.getErrorMessage()));
			root.appendChild(error);
		} else {
			Element responseData = dom.createElement("responsedata");
			responseData.appendChild(payload);
			root.appendChild(responseData);
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without this the text would begin with an XML declaration ahead of the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter output = new StringWriter();
			transformer.transform(new DOMSource(dom), new StreamResult(output));
			return output.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Cannot write the response XML", e);
		}
	}

	private static Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Made unchecked so the response builders need not declare a configuration failure.
			throw new IllegalStateException("Cannot create an XML document", e);
		}
	}

	private static Document parse(String xml) throws SAXException, IOException {
		// Turning null into a SAXException makes both callers treat it as unparseable text:
		// validateExportGradeData answers validXml "false" and getPartGradeData throws
		// IllegalArgumentException.
		if (xml == null) {
			throw new SAXException("No XML given");
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("Cannot create an XML parser", e);
		}
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}
}
