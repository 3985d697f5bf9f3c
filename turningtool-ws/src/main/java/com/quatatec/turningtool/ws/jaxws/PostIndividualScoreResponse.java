/*
 * Wraps the GradingErrorDto result of postIndividualScore. Apart from the root name, it is
 * identical to the other single-result grade responses.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.GradingErrorDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "postIndividualScoreResponse", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postIndividualScoreResponse", namespace = "http://ws.turningtool.quatatec.com/grades")

public class PostIndividualScoreResponse {

    /**
     * Bound as an unqualified return child; a null value is dropped from the XML because nillable
     * is false.
     */
    @XmlElement(nillable = false, required = false, name = "return", namespace = "")
    private GradingErrorDto _return;

    /**
     * @return the _return
     */
    public GradingErrorDto getReturn() {
        return _return;
    }

    /**
     * @param _return the _return to set
     */
    public void setReturn(GradingErrorDto _return) {
        // Stores the reference unchanged; nothing here checks for null.
        this._return = _return;
    }
    
}
