/*
 * Maps an overrideIndividualScore element in the grades namespace to credentials, a site, an item
 * title, a device id and a pair of point values. Its fields and their order match
 * PostIndividualScore exactly, so only the root element name tells the two apart on the wire. JAXB
 * binds the fields directly; the accessors are for the Java side.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The seven names in propOrder set the output order, with the two point values last, and must stay
 * in step with the declared fields.
 */
@XmlRootElement(name = "overrideIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "overrideIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "itemTitle",
    "deviceId",
    "pointsEarned",
    "pointsPossible"
})
public class OverrideIndividualScore {

    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

    @XmlElement(required = false, nillable = false, name = "siteId", namespace = "")
    private String siteId;

    // itemTitle and deviceId are plain strings with no format checks in this class; null values
    // are omitted on output.
    @XmlElement(required = false, nillable = false, name = "itemTitle", namespace = "")
    private String itemTitle;

    @XmlElement(required = false, nillable = false, name = "deviceId", namespace = "")
    private String deviceId;

    // Because pointsEarned is a primitive double, it can never be null. It is always written, and
    // if the element is missing on input it stays 0.0, which looks the same as a real score of
    // zero.
    @XmlElement(required = false, nillable = false, name = "pointsEarned", namespace = "")
    private double pointsEarned;

    // pointsPossible behaves the same way; a request that leaves out both point elements reads
    // back as 0.0 out of 0.0.
    @XmlElement(required = false, nillable = false, name = "pointsPossible", namespace = "")
    private double pointsPossible;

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
     * @return the itemTitle
     */
    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * @param itemTitle the itemTitle to set
     */
    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the pointsEarned
     */
    public double getPointsEarned() {
        // Returns the stored double as it is; this class computes no ratio or percentage from the
        // two point fields.
        return pointsEarned;
    }

    /**
     * @param pointsEarned the pointsEarned to set
     */
    public void setPointsEarned(double pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    /**
     * @return the pointsPossible
     */
    public double getPointsPossible() {
        return pointsPossible;
    }

    /**
     * @param pointsPossible the pointsPossible to set
     */
    public void setPointsPossible(double pointsPossible) {
        this.pointsPossible = pointsPossible;
    }

}
