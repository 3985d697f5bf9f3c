package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request in the functions namespace carrying only credentials. Unlike the course and grade
 * requests, it has no siteId.
 */
@XmlRootElement(name = "getFunctionalCapabilities", namespace = "http://ws.turningtool.quatatec.com/functions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFunctionalCapabilities", namespace = "http://ws.turningtool.quatatec.com/functions", propOrder = {
    "encryptedUserId",
    "encryptedPassword"
})
public class GetFunctionalCapabilities {

    @XmlElement(name = "encryptedUserId", namespace = "")
    private String encryptedUserId;
    @XmlElement(name = "encryptedPassword", namespace = "")
    private String encryptedPassword;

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

}
