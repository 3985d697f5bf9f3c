/*
 * Wraps the course list returned for getTaughtCourses as an XML element in the same courses
 * namespace as the request element.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.model.CourseSiteView;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTaughtCoursesResponse", namespace = "http://ws.turningtool.quatatec.com/courses") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTaughtCoursesResponse", namespace = "http://ws.turningtool.quatatec.com/courses")

public class GetTaughtCoursesResponse {

    /**
     * The field is named _return because return is a Java keyword. Each list entry is marshalled
     * as its own repeated unqualified return element with no wrapper, and a null or empty list
     * yields none.
     */
    @XmlElement(nillable = false, required = false, name = "return", namespace = "")
    private List<CourseSiteView> _return;

    /**
     * @return the _return
     */
    public List<CourseSiteView> getReturn() {
        return _return;
    }

    /**
     * @param _return the _return to set
     */
    public void setReturn(List<CourseSiteView> _return) {
        this._return = _return;
    }
    
}
