package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request in the phoenix namespace. Unlike the grades requests, its credentials are plain userId
 * and password elements rather than encrypted fields.
 */
@XmlRootElement(name = "exportGrade", namespace = "http://ws.turningtool.quatatec.com/phoenix")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exportGrade", namespace = "http://ws.turningtool.quatatec.com/phoenix", propOrder = {
    "userId",
    "password",
    "xml"
})
/***** used to export a grade to phoenix *****/
public class ExportGrade {
    @XmlElement(name = "userId", namespace = "")
    private String userId;
    @XmlElement(name = "password", namespace = "")
    private String password;
    // xml is a plain String, so its markup travels as escaped text content, not as nested
    // elements. The receiver has to parse it again.
    @XmlElement(name = "xml", namespace = "")
    private String xml;

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * @param xml the XML to set
     */
    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * @return the XML
     */
    public String getXml() {
        return xml;
    }
    
}
