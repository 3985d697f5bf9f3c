package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the addToIndividualScore operation. Only the root element is in the grades
 * namespace. Every child element is unqualified (namespace ""), so a client must send the children
 * without a namespace prefix.
 */
@XmlRootElement(name = "addToIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addToIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "itemTitle",
    "deviceId",
    "pointsEarned",
    "pointsPossible"
})
public class AddToIndividualScore {

    @XmlElement(name = "encryptedUserId", namespace = "")
    private String encryptedUserId;
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;
    @XmlElement(name = "siteId", namespace = "")
    private String siteId;
    @XmlElement(name = "itemTitle", namespace = "")
    private String itemTitle;
    @XmlElement(name = "deviceId", namespace = "")
    private String deviceId;
    // pointsEarned and pointsPossible are primitive doubles. An absent element leaves 0.0 rather
    // than null, so a missing value cannot be told apart from zero.
    @XmlElement(name = "pointsEarned", namespace = "")
    private double pointsEarned;
    @XmlElement(name = "pointsPossible", namespace = "")
    private double pointsPossible;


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

    /**
     * Gets the value of the itemTitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * Sets the value of the itemTitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setItemTitle(String value) {
        this.itemTitle = value;
    }

    /**
     * Gets the value of the deviceId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the value of the deviceId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeviceId(String value) {
        this.deviceId = value;
    }

    /**
     * Gets the value of the pointsEarned property.
     * 
     */
    public double getPointsEarned() {
        return pointsEarned;
    }

    /**
     * Sets the value of the pointsEarned property.
     * 
     */
    public void setPointsEarned(double value) {
        this.pointsEarned = value;
    }

    /**
     * Gets the value of the pointsPossible property.
     * 
     */
    public double getPointsPossible() {
        return pointsPossible;
    }

    /**
     * Sets the value of the pointsPossible property.
     * 
     */
    public void setPointsPossible(double value) {
        this.pointsPossible = value;
    }

}
