package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for addToIndividualScoreByDto. It has the same credentials and siteId as
 * addToIndividualScore, but the grade arrives as one nested SessionGradeDto element instead of
 * separate item, device and points elements.
 */
@XmlRootElement(name = "addToIndividualScoreByDto", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addToIndividualScoreByDto", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "sessionGradeDto"
})
public class AddToIndividualScoreByDto {

    @XmlElement(name = "encryptedUserId", namespace = "")
    private String encryptedUserId;
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;
    @XmlElement(name = "siteId", namespace = "")
    private String siteId;
    // This element is unqualified like the others. It stays null when absent from the message, so
    // it must be checked before the grade is read.
    @XmlElement(name = "sessionGradeDto", namespace = "")
    private SessionGradeDto sessionGradeDto;

    /**
     * Gets the value of the encryptedUserId property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    /**
     * Sets the value of the encryptedUserId property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setEncryptedUserId(String value) {
        this.encryptedUserId = value;
    }

    /**
     * Gets the value of the encryptedPassword property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Sets the value of the encryptedPassword property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setEncryptedPassword(String value) {
        this.encryptedPassword = value;
    }

    /**
     * Gets the value of the siteId property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getSiteId() {
        return siteId;
    }

    /**
     * Sets the value of the siteId property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setSiteId(String value) {
        this.siteId = value;
    }

    /**
     * Gets the value of the sessionGradeDto property.
     * 
     * @return
     *      possible object is
     *      {@link SessionGradeDto }
     *
     */
    public SessionGradeDto getSessionGradeDto() {
        return sessionGradeDto;
    }

    /**
     * Sets the value of the sessionGradeDto property.
     * 
     * @param sessionGradeDto
     *      allowed object is
     *      {@link SessionGradeDto }
     *
     */
    public void setSessionGradeDto(SessionGradeDto sessionGradeDto) {
        this.sessionGradeDto = sessionGradeDto;
    }
}
