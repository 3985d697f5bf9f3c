/*
 * Maps a namespaced getTaughtCourses XML element to and from two credential strings,
 * encryptedUserId then encryptedPassword. JAXB reads and writes the fields directly, so the
 * getters and setters serve Java callers only and can change without affecting the XML.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child order on output and must list every bound field by its exact name; if
 * a field is renamed without updating this list, JAXB rejects the class when the context is built.
 */
@XmlRootElement(name = "getTaughtCourses", namespace = "http://ws.turningtool.quatatec.com/courses") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaughtCourses", namespace = "http://ws.turningtool.quatatec.com/courses", propOrder = {
    "encryptedUserId",
    "encryptedPassword"
})
public class GetTaughtCourses {

    // Children are unqualified (no namespace) and optional; a null value is left out of the output
    // rather than written as nil.
    @XmlElement(required = false, nillable = false, name = "encryptedUserId", namespace = "")
    private String encryptedUserId;

    @XmlElement(required = false, nillable = false, name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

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

}
