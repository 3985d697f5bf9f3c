package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response in the functions namespace. The string travels in an unqualified "return" element, and
 * a null returnValue is left out of the XML rather than sent empty.
 */
@XmlRootElement(name = "getAlternateLoginUrlResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAlternateLoginUrlResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
public class GetAlternateLoginUrlResponse {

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
