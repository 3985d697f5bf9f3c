package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.TtSiteSettings;

/**
 * <code>SiteSettingsHandler</code> processes site setting in
 * back-end.
 */
public interface SiteSettingsHandler {

	/**
	 * <code>SiteSettingsHandler</code> Processes the site level
	 * settings.
	 */
	void processSiteSettings(TtSiteSettings ttServiceSiteSettings);
}
