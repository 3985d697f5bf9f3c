package com.quatatec.turningtool.model;

import java.util.List;

/**
 * A <code>FunctionalCapability</code> names an operation the Turning Tool
 * offers to its clients.
 */
public class FunctionalCapability {

	/**
	 * Name of the operation.
	 */
	private String name;

	/**
	 * What the operation does.
	 */
	private String description;

	/**
	 * Names of the parameters of the operation.
	 */
	private List<String> parameters;

	/**
	 * Construct a new <code>FunctionalCapability</code>.
	 *
	 * @param name name of the operation.
	 * @param description what the operation does.
	 * @param parameters names of the parameters of the operation.
	 */
	public FunctionalCapability(String name, String description, List<String> parameters) {
		this.name = name;
		this.description = description;
		// The list is stored by reference, not copied. Changes the caller makes to it later show
		// up in getParameters.
		this.parameters = parameters;
	}

	/**
	 * @return the name of the operation.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return what the operation does.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the names of the parameters.
	 */
	public List<String> getParameters() {
		// Returns the same list instance that was passed in, so callers share it with this object.
		return parameters;
	}
}
