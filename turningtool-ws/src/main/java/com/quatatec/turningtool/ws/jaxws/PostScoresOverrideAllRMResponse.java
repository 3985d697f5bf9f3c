/*
 * Holds the reply of the postScoresOverrideAllRM operation. It is a list of GradingErrorDto
 * entries, marshalled as repeated unqualified return elements under a root element in the grades
 * namespace.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.GradingErrorDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "postScoresOverrideAllRMResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScoresOverrideAllRMResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
public class PostScoresOverrideAllRMResponse {

    /**
     * Java forbids return as a field name, so the field is called _return and this annotation
     * restores return as the element name.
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
