package com.quatatec.turningtool.model;

import org.sakaiproject.service.gradebook.shared.Assignment;

/**
 * A <code>GradebookItemView</code> is the view of a Sakai gradebook item
 * that the web services return (a JAXB bean).
 */
public class GradebookItemView {

	/**
	 * The gradebook item id.
	 */
	private Long id;

	/**
	 * The gradebook item title.
	 */
	private String title;

	/**
	 * Points possible; null for an ungraded item.
	 */
	private Double pointsPossible;

	/**
	 * The external application that maintains the item.
	 */
	private String creator;

	/**
	 * Construct an empty <code>GradebookItemView</code> (needed by JAXB).
	 */
	public GradebookItemView() {
	}

	/**
	 * Construct a <code>GradebookItemView</code> of the given gradebook item.
	 *
	 * @param assignment the gradebook item to view.
	 */
	public GradebookItemView(Assignment assignment) {
		// The assignment must not be null. Each field is read once here, so later changes to the
		// assignment do not reach this view; pointsPossible stays null when the item has no
		// points.
		this.id = assignment.getId();
		this.title = assignment.getName();
		this.pointsPossible = assignment.getPoints();
		this.creator = assignment.getExternalAppName();
	}

	/**
	 * @return the gradebook item id.
	 */
	public Long getId() {
		// Getters and setters exist so JAXB can fill and read the bean through its empty
		// constructor.
		return id;
	}

	/**
	 * @param id the gradebook item id to set.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the gradebook item title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the gradebook item title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return points possible.
	 */
	public Double getPointsPossible() {
		return pointsPossible;
	}

	/**
	 * @param pointsPossible points possible to set.
	 */
	public void setPointsPossible(Double pointsPossible) {
		this.pointsPossible = pointsPossible;
	}

	/**
	 * @return the external application that maintains the item.
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * @param creator the external application to set.
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}
}
