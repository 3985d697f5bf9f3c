package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.GradingErrorDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for createGradebookItem. The GradingErrorDto in "return" reports the outcome, with
 * NO_ERROR as its default message. The field name avoids the return keyword.
 */
@XmlRootElement(name = "createGradebookItemResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createGradebookItemResponse", namespace = "http://ws.turningtool.quatatec.com/grades")
public class CreateGradebookItemResponse {

    @XmlElement(name = "return", namespace = "")
    private GradingErrorDto returnValue;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is
     * {@link GradingErrorDto }
     *
     */
    public GradingErrorDto getReturn() {
        return returnValue;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is
     * {@link GradingErrorDto }
     *
     */
    public void setReturn(GradingErrorDto value) {
        this.returnValue = value;
    }

}
