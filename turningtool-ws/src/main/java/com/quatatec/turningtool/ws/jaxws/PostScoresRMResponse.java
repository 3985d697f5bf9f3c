/*
 * Holds the reply of the postScoresRM operation. It is a GradingErrorDto list marshalled as
 * repeated unqualified return elements inside a root element qualified by the grades namespace.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.GradingErrorDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "postScoresRMResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postScoresRMResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
public class PostScoresRMResponse {

    /**
     * The annotation maps the _return field to the element name return, which Java does not allow
     * as an identifier.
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
