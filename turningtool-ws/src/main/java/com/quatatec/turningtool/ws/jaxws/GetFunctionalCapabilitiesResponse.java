package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.ws.dto.FunctionalCapabilityDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getFunctionalCapabilitiesResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFunctionalCapabilitiesResponse", namespace = "http://ws.turningtool.quatatec.com/functions")
public class GetFunctionalCapabilitiesResponse {

    /**
     * The list is flattened into repeated unqualified "return" elements, one per
     * FunctionalCapabilityDto. An empty or null list produces no return elements at all.
     */
    @XmlElement(name = "return", namespace = "")
    private List<FunctionalCapabilityDto> returnValue;

    /**
     * Gets the value of the return property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FunctionalCapabilityDto }
     * 
     * 
     */
    public List<FunctionalCapabilityDto> getReturn() {
        // Returns null if nothing was set; no list is created on demand.
        return returnValue;
    }

    /**
     * Sets the value of the return property.
     *
     */
    public void setReturn(List<FunctionalCapabilityDto> value) {
        this.returnValue = value;
    }

}
