package com.quatatec.turningtool.ws;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.service.gradebook.shared.GradebookService;
import org.sakaiproject.thread_local.cover.ThreadLocalManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.quatatec.turningtool.host.Start;
import com.quatatec.turningtool.logic.AESEncryptionManager;
import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.logic.TurningToolLogic;
import com.quatatec.turningtool.logic.TurningToolLogic.MAPPING_ERROR;
import com.quatatec.turningtool.model.CourseBasedDeviceIdMapping;

/** The host booted and serving the web services in this JVM, and a SOAP 1.1 client of them. */
final class Ws {

    private static Server server;
    private static String base;

    private Ws() {
    }

    /** Boots the stand-in host with the sample sakai.home and serves the webapp on a free port. */
    static void start() throws Exception {
        start(0);
    }

    static void start(int port) throws Exception {
        Start.boot(new File("sakai-home"));
        server = Start.serve(port);
        base = "http://localhost:" + Start.port(server) + "/";
    }

    static void stop() throws Exception {
        if (server != null)
            server.stop();
    }

    /** A credential as a desktop client sends it: the pack's AES, Base64. */
    static String enc(String text) throws Exception {
        return ComponentManager.get(AESEncryptionManager.class).encryptAndEncode(text);
    }

    /** An unqualified child element with the value as its text. */
    static String el(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** Encrypted credentials of a user whose password is the EID + "-pw" (admin: admin). */
    static String creds(String eid) throws Exception {
        return el("encryptedUserId", enc(eid)) + el("encryptedPassword", enc("admin".equals(eid) ? eid : eid + "-pw"));
    }

    /** A SessionGradeDto under the given element name. */
    static String grade(String element, String item, String device, String userEid, double earned, double possible) {
        return "<" + element + ">" + el("itemTitle", item) + el("deviceId", device)
                + (userEid == null ? "" : el("userId", userEid)) + el("pointsEarned", earned)
                + el("pointsPossible", possible) + "</" + element + ">";
    }

    /** POSTs a SOAP 1.1 request of op to the service; answers the body's element: the response or a Fault. */
    static Element call(String service, String op, String... children) throws Exception {
        String ns = "http://ws.turningtool.quatatec.com/" + (service.equals("CoursesWS") ? "courses"
                : service.equals("GradesWS") ? "grades" : service.equals("PhoenixWS") ? "phoenix" : "functions");
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><t:" + op
                + " xmlns:t=\"" + ns + "\">" + String.join("", children) + "</t:" + op + "></s:Body></s:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL(base + service).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            Element body = (Element) parse(in).getElementsByTagNameNS("*", "Body").item(0);
            return children(body, null).get(0);
        }
    }

    /** The Phoenix answer: the XML document in the response's return text. */
    static Element phoenix(String op, String... children) throws Exception {
        String xml = text(call("PhoenixWS", op, children), "return");
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /** The child elements with that local name (null: all). */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
                result.add((Element) n);
        return result;
    }

    /** The text of the first descendant with that local name, or null. */
    static String text(Element parent, String name) {
        NodeList found = parent.getElementsByTagNameNS("*", name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    /** A fault as "detail element name: faultstring" ("Fault: ..." without detail), or null when no fault. */
    static String fault(Element response) {
        if (!"Fault".equals(response.getLocalName()))
            return null;
        Element detail = (Element) response.getElementsByTagName("detail").item(0);
        return (detail == null ? "Fault" : children(detail, null).get(0).getLocalName()) + ": "
                + text(response, "faultstring");
    }

    /** Signs the user in on this thread, in the site, as a request would (ThreadLocalManager.clear() ends it). */
    static void signIn(String eid, String siteId) throws Exception {
        ExternalLogic external = ComponentManager.get(ExternalLogic.class);
        external.doUserLogin(eid, "admin".equals(eid) ? eid : eid + "-pw", "127.0.0.1", "test");
        external.connectToSite(null, null, siteId);
    }

    /** Registers a device ID for a student in a site, as the tool does: signed in as the student, in the site. */
    static void register(String eid, String siteId, String deviceId) throws Exception {
        TurningToolLogic logic = ComponentManager.get(TurningToolLogic.class);
        try {
            signIn(eid, siteId);
            String userId = ComponentManager.get(ExternalLogic.class).getCurrentUserId();
            CourseBasedDeviceIdMapping mapping = new CourseBasedDeviceIdMapping();
            mapping.setUserId(userId);
            mapping.setSiteId(siteId);
            mapping.setExternalDeviceId(deviceId);
            assertEquals(MAPPING_ERROR.NO_ERROR, logic.checkCanWriteMapping(mapping, siteId, userId));
            logic.saveMapping(mapping);
            // mappings are ordered by their create date
            Thread.sleep(5);
        } finally {
            ThreadLocalManager.clear();
        }
    }

    /** The site's Sakai gradebook (bean id as in Sakai). */
    static GradebookService gradebook() {
        return (GradebookService) ComponentManager.get("org.sakaiproject.service.gradebook.GradebookService");
    }

    /** The score of the student in the site's Sakai gradebook as a number ("7.0"), or null (also without item). */
    static String score(String siteId, String item, String studentId) {
        if (!gradebook().isAssignmentDefined(siteId, item))
            return null;
        String score = gradebook().getAssignmentScoreString(siteId, item, studentId);
        return score == null ? null : Double.toString(Double.parseDouble(score));
    }
}
