/*
 * Maps an overrideIndividualScoreByDto element in the grades namespace to the credentials, a site
 * id and one nested SessionGradeDto. It carries the score as a single object in place of the
 * separate title, device and point fields of OverrideIndividualScore. The nested element's content
 * therefore comes from SessionGradeDto's own binding. Fields are bound directly.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder puts sessionGradeDto last, after the three strings, and every name in it must match a
 * field.
 */
@XmlRootElement(name = "overrideIndividualScoreByDto", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "overrideIndividualScoreByDto", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "sessionGradeDto"
})

public class OverrideIndividualScoreByDto {

    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

    @XmlElement(required = false, nillable = false, name = "siteId", namespace = "")
    private String siteId;

    // A null sessionGradeDto is omitted entirely, so the XML then holds no grade data rather than
    // an empty element.
    @XmlElement(required = false, nillable = false, name = "sessionGradeDto", namespace = "")
    private SessionGradeDto sessionGradeDto;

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
     * @return the sessionGradeDto
     */
    public SessionGradeDto getSessionGradeDto() {
        return sessionGradeDto;
    }

    /**
     * @param sessionGradeDto the sessionGradeDto to set
     */
    public void setSessionGradeDto(SessionGradeDto sessionGradeDto) {
        // Stores the given object by reference; changes made to it after this call still appear
        // when the request is marshalled.
        this.sessionGradeDto = sessionGradeDto;
    }

}
