/*
 * Carries the request for the postScoresRM grades operation. It has the same four unqualified
 * children as the override request: encryptedUserId, encryptedPassword, siteId and
 * sessionGradeDtos, emitted in that propOrder sequence under a root qualified by the grades
 * namespace. JAXB binds the fields directly, and the accessors only pass values through unchanged.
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
 * The propOrder strings must match the Java field names exactly. Adding a field without listing it
 * here, or listing one that is absent, makes the JAXB context fail to build.
 */
@XmlRootElement(name = "postScoresRM", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScoresRM", namespace = "http://ws.turningtool.quatatec.com/grades", 
		propOrder = {
	"encryptedUserId", 
	"encryptedPassword", 
	"siteId",
	"sessionGradeDtos"
})

public class PostScoresRM {

	@XmlElement(name = "encryptedUserId", namespace = "")
	private String encryptedUserId;
	
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;
    
    @XmlElement(name = "siteId", namespace = "")
    private String siteId;
    
    // The getter returns this same list instance, so callers share and can modify it.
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
