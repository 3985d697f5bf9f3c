/*
 * JAXB bean that turns one message string into the CourseException element of the courses
 * namespace, as in a course fault.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="CourseException", namespace="http://ws.turningtool.quatatec.com/courses")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CourseException", namespace = "http://ws.turningtool.quatatec.com/courses")
public class CourseExceptionBean {

    /**
     * Bound through FIELD access, so this private field becomes the message child element.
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
