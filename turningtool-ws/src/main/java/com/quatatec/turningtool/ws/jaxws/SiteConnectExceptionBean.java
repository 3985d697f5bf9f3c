/*
 * Carries the fault detail for SiteConnectException in the grades namespace. It holds only a
 * message text, which JAXB reads and writes through the field.
 */
package com.quatatec.turningtool.ws.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="SiteConnectException", namespace="http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteConnectException", namespace = "http://ws.turningtool.quatatec.com/grades")
public class SiteConnectExceptionBean {

	/**
	 * With no XmlElement annotation, this field is mapped under its own name, message, using JAXB
	 * defaults.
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
