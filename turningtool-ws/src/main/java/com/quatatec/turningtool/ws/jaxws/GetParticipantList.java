package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request in the phoenix namespace. Like ExportGrade it takes plain userId and password elements,
 * and the course is chosen by courseId rather than siteId.
 */
@XmlRootElement(name = "getParticipantList", namespace = "http://ws.turningtool.quatatec.com/phoenix")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getParticipantList", namespace = "http://ws.turningtool.quatatec.com/phoenix", propOrder = {
    "userId",
    "password",
    "courseId"
})
/***** Used to get the class roster of a certain course in phoenix *****/
public class GetParticipantList {
    @XmlElement(name = "userId", namespace = "")
    private String userId;
    @XmlElement(name = "password", namespace = "")
    private String password;
    @XmlElement(name = "courseId", namespace = "")
    private String courseId;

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
     * @param courseId the courseId to set
     */
    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    /**
     * @return the courseId
     */
    public String getCourseId() {
        return courseId;
    }

}
