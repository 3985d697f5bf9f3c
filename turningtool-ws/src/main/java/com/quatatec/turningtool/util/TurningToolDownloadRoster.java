/*
 * Builds a participant-list XML document from a roster XML string. importParticipantList first
 * fills a new DOM with a header: a format marker, a random GUID, the course id and name, creation
 * and modification stamps, and column headers. It then parses the incoming roster and walks
 * responsedata > participants > participant > participantdetails, appending one participant entry
 * for each participant that carries a userid attribute. createDocument supplies the empty output
 * DOM, writeString turns it into indented text, and getUUID gives the hyphen-free identifiers used
 * for the list and for each participant.
 */
package com.quatatec.turningtool.util;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class TurningToolDownloadRoster {
 
	/**
	 * Reads only root > responsedata > participants > participant elements. Returns indented XML
	 * text; throws IllegalArgumentException when the roster XML cannot be read or the document built.
	 */
	public String importParticipantList(String xmlData, String courseId, String courseName) {
		String studentRosterData = null;
		
		// Uses a twelve-hour clock with an AM/PM marker in the default locale and time zone; the
		// single string formatted here fills both created and modified.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");		
		String date = dateFormat.format(new Date());
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		
		try {			
            //	Create a new XML Document
            Document dom = createDocument();

	    	Element rootEle = dom.createElement("participantlist");
	 	   	dom.appendChild(rootEle);   
	       
	 	   	Element ttxmlversionEle = dom.createElement("ttxmlversion");
	       	Text ttxmlversionText = dom.createTextNode("2012");
	       	ttxmlversionEle.appendChild(ttxmlversionText);  
	       
	       	Element guidEle = dom.createElement("guid");
	       	Text guidText = dom.createTextNode(getUUID());
	       	guidEle.appendChild(guidText);  
	       
	       	Element lmssourceEle = dom.createElement("lmssource");
	       	Text lmssourceText = dom.createTextNode(courseId);
	       	lmssourceEle.appendChild(lmssourceText);  
	       
	       	Element nameEle = dom.createElement("name");
	       	Text nameText = dom.createTextNode(courseName);
	       	nameEle.appendChild(nameText);  
	       
	       	Element createdEle = dom.createElement("created");
	       	Text createdText = dom.createTextNode(date);
	       	createdEle.appendChild(createdText); 
	       
	       	Element modifiedEle = dom.createElement("modified");
	       	Text modifiedText = dom.createTextNode(date);
	       	modifiedEle.appendChild(modifiedText);
	       
	       	// The empty header elements name the columns deviceid, firstname, lastname and userid,
	       	// in the same order as the fields that follow participantid in each participant entry.
	       	Element headerEle = dom.createElement("headers");
	       	Element deviceidEle = dom.createElement("deviceid");
	       	Element firstnameEle = dom.createElement("firstname");
	       	Element lastnameEle = dom.createElement("lastname");
	       	Element useridEle = dom.createElement("userid");
	       
	       	headerEle.appendChild(deviceidEle);
	       	headerEle.appendChild(firstnameEle);
	       	headerEle.appendChild(lastnameEle);
	       	headerEle.appendChild(useridEle);
	       
	       	rootEle.appendChild(ttxmlversionEle);
	       	rootEle.appendChild(guidEle);
	       	rootEle.appendChild(lmssourceEle);
	       	rootEle.appendChild(nameEle);
	       	rootEle.appendChild(createdEle);
	       	rootEle.appendChild(modifiedEle);
	       	rootEle.appendChild(headerEle);			
			
			// Do not resolve external entities from the incoming roster XML
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Malformed input, or an empty or null xmlData, fails here, and the catch below turns
			// that failure into an IllegalArgumentException.
			Document documentDom = builder.parse(new InputSource(new StringReader(xmlData)));
			
			Element root = documentDom.getDocumentElement();
			NodeList children = root.getChildNodes();
			int childLength = children.getLength();
			
			Element itemParticipantsEle = dom.createElement("participants");
			
			String deviceId = "";
			String lastName = "";
			String firstName = ""; 
			String userId = "";	
			String[] deviceIdList = null;		
			// At each level only direct children are matched by node name; text nodes and other
			// elements fail the name checks and are skipped.
			for (int i = 0; i < childLength; i++) {
				Node rootChild = children.item(i);
				if(rootChild.getNodeName().equals("responsedata")) {
					NodeList users = rootChild.getChildNodes();
					for(int j = 0; j < users.getLength(); j++) {
						Node childNode = users.item(j);
						if(childNode.getNodeName().equals("participants")) {
							NodeList userProperties = childNode.getChildNodes();
							for(int k = 0; k < userProperties.getLength(); k++) {
								// Fields are reset for each child node so that values from the
								// previous participant do not carry over. userId is not reset, but
								// it is written only when this participant's own userid attribute
								// is non-empty, and in that case it has just been set.
								deviceId = "";
								firstName = "";
								lastName = "";
								deviceIdList = null;
								Node userNode = userProperties.item(k);
								if(userNode.getNodeName().equals("participant")) {
									NodeList participantProperties = userNode.getChildNodes();
									Element userElement = (Element) userNode;
									// DOM getAttribute returns an empty string for a missing
									// attribute, so an absent userid leaves userId unchanged.
									if(!userElement.getAttribute("userid").equals("")) {
										userId = userElement.getAttribute("userid");
									}
									for(int l = 0; l < participantProperties.getLength(); l++) {
										Node detailsNode = participantProperties.item(l);	
										if(detailsNode.getNodeName().equals("participantdetails")) {
											Element element = (Element) detailsNode;
											// Worked example: deviceId="A1" and deviceWareId="W2"
											// give "A1,W2", which splits into two device entries;
											// deviceWareId="W2" alone gives "W2".
											if(!element.getAttribute("deviceId").equals("")) {
												deviceId = element.getAttribute("deviceId");
											}
											if(!element.getAttribute("deviceWareId").equals("")) {
												if(deviceId.equals("")) {
													deviceId = element.getAttribute("deviceWareId");
												}
												else {
													deviceId = deviceId + "," + element.getAttribute("deviceWareId");
												}
											}
											// Pattern.quote makes the comma match literally. If
											// neither device attribute is set, deviceId is "" and
											// split yields one empty string, so one empty device
											// element is written. With no participantdetails at
											// all, the list stays null and devices stays empty.
											deviceIdList = deviceId.split(Pattern.quote(","));												
											if(!element.getAttribute("lastName").equals("")) {
												lastName = element.getAttribute("lastName");
											}
											if(!element.getAttribute("firstName").equals("")) {
												firstName = element.getAttribute("firstName");															
											}
										}
									}
									// Participants without a userid attribute are read but left
									// out of the output.
									if(!userElement.getAttribute("userid").equals("")) {
										Element itemParticipantEle = dom.createElement("participant");
										Element participantidEle = dom.createElement("participantid");
										// Each participant gets a fresh random id, so importing
										// the same roster twice produces different ids.
										Text participantidText = dom.createTextNode(getUUID());
										participantidEle.appendChild(participantidText);  
										Element devicesEle = dom.createElement("devices");		
										
										if(deviceIdList != null) {
											for(int index = 0; index < deviceIdList.length; index++) {
												Element deviceEle = dom.createElement("device");
												Text deviceText = dom.createTextNode(deviceIdList[index]);
												deviceEle.appendChild(deviceText); 			
												devicesEle.appendChild(deviceEle);
											}
										}	
										
										Element firstnamePEle = dom.createElement("firstname");
										Text firstnamePText = dom.createTextNode(firstName);
										firstnamePEle.appendChild(firstnamePText);
										Element lastnamePEle = dom.createElement("lastname");
										Text lastnamePText = dom.createTextNode(lastName);
										lastnamePEle.appendChild(lastnamePText);										
										Element useridPEle = dom.createElement("userid");
										Text useridPText = dom.createTextNode(userId);
										useridPEle.appendChild(useridPText);

										itemParticipantEle.appendChild(participantidEle);
										itemParticipantEle.appendChild(devicesEle);
										itemParticipantEle.appendChild(firstnamePEle);
										itemParticipantEle.appendChild(lastnamePEle);
										itemParticipantEle.appendChild(useridPEle);
										
										itemParticipantsEle.appendChild(itemParticipantEle);
									}
								}
							}
						}			
					}
				}
			}
			rootEle.appendChild(itemParticipantsEle);
			// Serialization runs only after the participants element is attached, so every
			// collected entry is included in the text.
			studentRosterData = writeString(dom);
		}
		catch (Exception exception) {
			// Any failure, including a parser that rejects the entity features set above, surfaces
			// as this exception with the original cause attached.
			throw new IllegalArgumentException("The participant list could not be built from the roster XML", exception);
		}		
		return studentRosterData;
	}
	
    //	Create a XML Document
    private Document createDocument() {    	
    	//	Get an empty document for building a DOM Tree 
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
     
        DocumentBuilder db;        
        try {
        	db = dbf.newDocumentBuilder();
        }        
        catch (ParserConfigurationException pce) {
        	// A null here makes the first createElement call in importParticipantList throw, and
        	// that caller throws.
        	return null;
        }        
        return db.newDocument();
    }
    
    private String writeString(Document dom) {
    	try {    		
			OutputFormat format = new OutputFormat(dom);
			// Indenting adds line breaks and nesting whitespace to the serialized text.
			format.setIndenting(true);
			 
			StringWriter output = new StringWriter();
			XMLSerializer serializer = new XMLSerializer(output, format);
			serializer.serialize(dom);
			return output.toString();
    	}
		catch (IOException ie) {
			// On an IOException the exception message is returned in place of XML, so the caller
			// receives a plain string rather than an exception.
			ie.printStackTrace();
			return ie.getMessage();
		}
    }    
	
    public static String getUUID() {
    	// Takes a random UUID, removes its four hyphens and uppercases the letters, giving 32
    	// hexadecimal characters.
    	return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }    
}
