/*
 * JAXB bean that turns one message string into the AuthenticationException element of the grades
 * namespace, as in an authentication fault.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="AuthenticationException", namespace="http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthenticationException", namespace = "http://ws.turningtool.quatatec.com/grades")
public class AuthenticationExceptionBean {

    /**
     * With FIELD access this private field is bound directly, so it is marshalled as a child
     * element named message.
     */
    private String message;
    
    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
