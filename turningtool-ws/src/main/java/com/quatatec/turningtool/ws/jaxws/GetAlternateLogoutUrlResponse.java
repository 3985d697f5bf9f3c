package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Mirror of the login URL response: one unqualified String under "return", stored in returnValue
 * because return is reserved in Java. A null value means no return element is written.
 */
@XmlRootElement(name = "getAlternateLogoutUrlResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAlternateLogoutUrlResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
public class GetAlternateLogoutUrlResponse {

    @XmlElement(name = "return", namespace = "")
    private String returnValue;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getReturn() {
        return returnValue;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setReturn(String value) {
        this.returnValue = value;
    }

}
