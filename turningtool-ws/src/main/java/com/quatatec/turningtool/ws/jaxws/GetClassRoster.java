package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the roster of the course named by siteId, in the courses namespace. The root is
 * qualified, but the three child elements are unqualified.
 */
@XmlRootElement(name = "getClassRoster", namespace = "http://ws.turningtool.quatatec.com/courses")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getClassRoster", namespace = "http://ws.turningtool.quatatec.com/courses", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId"
})
public class GetClassRoster {

    @XmlElement(name = "encryptedUserId", namespace = "")
    private String encryptedUserId;
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;
    @XmlElement(name = "siteId", namespace = "")
    private String siteId;

    /**
     * Gets the value of the encryptedUserId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    /**
     * Sets the value of the encryptedUserId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEncryptedUserId(String value) {
        this.encryptedUserId = value;
    }

    /**
     * Gets the value of the encryptedPassword property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Sets the value of the encryptedPassword property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEncryptedPassword(String value) {
        this.encryptedPassword = value;
    }

    /**
     * Gets the value of the siteId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSiteId() {
        return siteId;
    }

    /**
     * Sets the value of the siteId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSiteId(String value) {
        this.siteId = value;
    }

}
