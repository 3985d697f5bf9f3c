package com.quatatec.turningtool.model;

import org.sakaiproject.site.api.Site;

/**
 * A <code>CourseSiteView</code> is the view of a Sakai site that the web
 * services return (a JAXB bean).
 */
public class CourseSiteView {

	/**
	 * The site id.
	 */
	private String siteId;

	/**
	 * The site title.
	 */
	private String title;

	/**
	 * Construct an empty <code>CourseSiteView</code> (needed by JAXB).
	 */
	public CourseSiteView() {
	}

	/**
	 * Construct a <code>CourseSiteView</code> of the given site.
	 *
	 * @param site the site to view.
	 */
	public CourseSiteView(Site site) {
		// The site must be non-null. Id and title are read once here, so a later change to the
		// site's title does not show in this view.
		this.siteId = site.getId();
		this.title = site.getTitle();
	}

	/**
	 * @return the site id.
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId the site id to set.
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @return the site title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the site title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
