package com.quatatec.turningtool.ws.dto;

import com.quatatec.turningtool.model.FunctionalCapability;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A function the Turning Tool offers, as listed by the functional capability service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "functionalCapabilityDto", propOrder = {
	"name",
	"description",
	"parameters"
})
public class FunctionalCapabilityDto {

	// Every field must also appear in propOrder above; renaming or adding one without updating it
	// makes JAXB reject the class.
	private String name;
	private String description;
	private List<String> parameters;

	// Required by JAXB for reading XML.
	public FunctionalCapabilityDto() {
	}

	/**
	 * Copies name, description and parameters; the parameter list is shared, not copied.
	 *
	 * @param capability the capability to describe
	 */
	public FunctionalCapabilityDto(FunctionalCapability capability) {
		this.name = capability.getName();
		this.description = capability.getDescription();
		// A null parameter list stays null, and later changes to the capability's list show up
		// here too.
		this.parameters = capability.getParameters();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the parameters
	 */
	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}
}
