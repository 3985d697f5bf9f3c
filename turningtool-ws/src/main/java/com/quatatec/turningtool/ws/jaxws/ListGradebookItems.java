/*
 * Maps a listGradebookItems element in the grades namespace to three strings: the two encrypted
 * credentials followed by siteId. JAXB binds the fields directly, so the accessors below are for
 * Java code. siteId is the only field beyond what getTaughtCourses carries.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder sequence is the element order on the wire. A new field must be added both here and
 * as an annotated field, or JAXB refuses to build the context.
 */
@XmlRootElement(name = "listGradebookItems", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listGradebookItems", namespace = "http://ws.turningtool.quatatec.com/grades", propOrder = {
    "encryptedUserId",
    "encryptedPassword",
    "siteId"
})
public class ListGradebookItems {

    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

    // Like the credentials, siteId is optional and unqualified; when it is null the element is
    // omitted from output.
    @XmlElement(required = false, nillable = false, name = "siteId", namespace = "")
    private String siteId;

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

}
