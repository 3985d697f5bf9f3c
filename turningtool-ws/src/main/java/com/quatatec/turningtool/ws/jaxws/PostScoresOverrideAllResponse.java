/*
 * Holds the reply of the postScoresOverrideAll operation, with the same shape as the RM reply. A
 * GradingErrorDto list is written as repeated unqualified return elements inside a root element in
 * the grades namespace.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.GradingErrorDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "postScoresOverrideAllResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScoresOverrideAllResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
public class PostScoresOverrideAllResponse {

	/**
	 * Field access binds this field rather than getReturn, so the underscore name never reaches
	 * the XML.
	 */
	@XmlElement(name = "return", namespace = "")
	private List<GradingErrorDto> _return;

	/**
	 * @return the return
	 */
	public List<GradingErrorDto> getReturn() {
		return _return;
	}

	/**
	 * @param return1 the return to set
	 */
	public void setReturn(List<GradingErrorDto> return1) {
		_return = return1;
	}
}
