package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.CourseParticipantDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getClassRosterResponse", namespace = "http://ws.turningtool.quatatec.com/courses")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getClassRosterResponse", namespace = "http://ws.turningtool.quatatec.com/courses")
public class GetClassRosterResponse {

    /**
     * Each participant is written as its own repeated "return" element, with no wrapper element
     * around the list.
     */
    @XmlElement(name = "return", namespace = "")
    private List<CourseParticipantDto> returnValue;

    /**
     * Gets the value of the return property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CourseParticipantDto }
     *
     */
    public List<CourseParticipantDto> getReturn() {
        // Returns null when no list was set; this getter does not create an empty one.
        return returnValue;
    }

    /**
     * Sets the value of the return property.
     *
     */
    public void setReturn(List<CourseParticipantDto> value) {
        this.returnValue = value;
    }

}
