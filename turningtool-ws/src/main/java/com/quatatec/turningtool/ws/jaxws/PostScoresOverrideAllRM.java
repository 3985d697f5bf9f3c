/*
 * Carries the request for the postScoresOverrideAllRM grades operation as XML. The root element is
 * qualified by the grades namespace, while its four children are unqualified. They are always
 * written in the order encryptedUserId, encryptedPassword, siteId, sessionGradeDtos, as fixed by
 * propOrder. Because of field access, JAXB reads and writes the private fields directly, so the
 * getters and setters serve only Java callers and add no checks.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Renaming a field also means changing its propOrder entry, because propOrder refers to Java field
 * names rather than element names, and JAXB rejects an entry that matches no field.
 */
@XmlRootElement(name = "postScoresOverrideAllRM", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScoresOverrideAllRM", namespace = "http://ws.turningtool.quatatec.com/grades", 
		propOrder = {
	"encryptedUserId", 
	"encryptedPassword", 
	"siteId",
	"sessionGradeDtos"
})

public class PostScoresOverrideAllRM {

	@XmlElement(name = "encryptedUserId", namespace = "")
	private String encryptedUserId;
	
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;
    
    @XmlElement(name = "siteId", namespace = "")
    private String siteId;
    
    // The list is stored and handed back by reference, so changes made through getSessionGradeDtos
    // show up in this object.
    @XmlElement(name = "sessionGradeDtos", namespace = "")
    private List<SessionGradeDto> sessionGradeDtos;

	/**
	 * @return the encryptedUserId
	 */
	public String getEncryptedUserId() {
		return encryptedUserId;
	}

	/**
	 * @param encryptedUserId the encryptedUserId to set
	 */
	public void setEncryptedUserId(String encryptedUserId) {
		this.encryptedUserId = encryptedUserId;
	}

	/**
	 * @return the encryptedPassword
	 */
	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	/**
	 * @param encryptedPassword the encryptedPassword to set
	 */
	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	/**
	 * @return the siteId
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @return the sessionGradeDtos
	 */
	public List<SessionGradeDto> getSessionGradeDtos() {
		return sessionGradeDtos;
	}

	/**
	 * @param sessionGradeDtos the sessionGradeDtos to set
	 */
	public void setSessionGradeDtos(List<SessionGradeDto> sessionGradeDtos) {
		this.sessionGradeDtos = sessionGradeDtos;
	}
    
    
}
