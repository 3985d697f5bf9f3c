/*
 * Maps a postIndividualScore element in the grades namespace to seven values: the encrypted user
 * id and password, a site id, an item title, a device id, and earned and possible points. It
 * mirrors OverrideIndividualScore field for field and differs only in element name. JAXB uses the
 * fields, not the accessors.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Output follows the propOrder list. Removing or renaming a field without updating this list makes
 * JAXB context creation fail with an annotation error.
 */
@XmlRootElement(name = "postIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postIndividualScore", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId",
    "itemTitle",
    "deviceId",
    "pointsEarned",
    "pointsPossible"
})
public class PostIndividualScore {

    // All five strings are optional and unqualified; nothing in this class checks that any of them
    // is present.
    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

    @XmlElement(required = false, nillable = false, name = "siteId", namespace = "")
    private String siteId;

    @XmlElement(required = false, nillable = false, name = "itemTitle", namespace = "")
    private String itemTitle;

    @XmlElement(required = false, nillable = false, name = "deviceId", namespace = "")
    private String deviceId;

    // A primitive cannot be absent, so required=false has no effect on output. pointsEarned is
    // always marshalled, for example as 0.0 when it was never set.
    @XmlElement(required = false, nillable = false, name = "pointsEarned", namespace = "")
    private double pointsEarned;

    // If a caller sends pointsEarned 7.5 but omits pointsPossible, the bound object holds 7.5 and
    // 0.0; nothing here rejects that pair.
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
        // Plain read of the stored value. The two point fields are independent, and no
        // earned-not-above-possible rule is kept.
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
