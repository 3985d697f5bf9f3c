/*
 * Maps a postScores element in the grades namespace to the credentials, a site id and a list of
 * SessionGradeDto entries, so one request can carry many grades. Each list entry is written in
 * order as its own sessionGradeDtos element, with no wrapper around them. JAXB reads the fields
 * directly.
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
 * propOrder places the list last, so all repeated sessionGradeDtos elements follow siteId.
 */
@XmlRootElement(name = "postScores", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScores", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "sessionGradeDtos"
})
public class PostScores {

    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

    @XmlElement(required = false, nillable = false, name = "siteId", namespace = "")
    private String siteId;
    
    // The element name stays plural even though each occurrence holds one entry. An empty or null
    // list produces no sessionGradeDtos elements at all.
    @XmlElement(required = false, nillable = false, name = "sessionGradeDtos", namespace = "")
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
        // Returns the live list, not a copy, so adding to it alters what will be marshalled.
        return sessionGradeDtos;
    }

    /**
     * @param sessionGradeDtos the sessionGradeDtos to set
     */
    public void setSessionGradeDtos(List<SessionGradeDto> sessionGradeDtos) {
        // Keeps the caller's list reference; later changes to that list are visible here.
        this.sessionGradeDtos = sessionGradeDtos;
    }

}
