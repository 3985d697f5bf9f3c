package com.quatatec.turningtool.ws.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An institution offered to Phoenix clients. The Phoenix service fills both fields with the
 * configured institute name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "instituteDto", propOrder = {
	"institutionId",
	"institutionName"
})
public class InstituteDto {

	// Field names must match the propOrder entries above, or JAXB rejects the class.
	private String institutionId;
	private String institutionName;

	// Required by JAXB for reading XML.
	public InstituteDto() {
	}

	/**
	 * @return the institutionId
	 */
	public String getInstitutionId() {
		return institutionId;
	}

	/**
	 * @param institutionId the institutionId to set
	 */
	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	/**
	 * @return the institutionName
	 */
	public String getInstitutionName() {
		return institutionName;
	}

	/**
	 * @param institutionName the institutionName to set
	 */
	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}
}
