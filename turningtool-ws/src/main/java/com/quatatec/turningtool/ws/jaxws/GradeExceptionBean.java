/*
 * Binds an XML element named GradeException in the grades namespace to a single message string.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="GradeException", namespace="http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GradeException", namespace = "http://ws.turningtool.quatatec.com/grades")
public class GradeExceptionBean {
	
	/**
	 * With field access and no annotation, this field is still bound, as a child element named
	 * message.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
