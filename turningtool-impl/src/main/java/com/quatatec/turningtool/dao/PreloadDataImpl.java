package com.quatatec.turningtool.dao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Data preload hook for the dao.  Currently it loads nothing.
 *
 */
public class PreloadDataImpl {
	private static Log log = LogFactory.getLog(PreloadDataImpl.class);
	
	/**
	 * The dao is stored for preloadItems(), which loads nothing, so nothing here uses it yet.
	 */
	private TurningToolDao dao;

	public void setDao(TurningToolDao dao) {
		this.dao = dao;
	}

	/**
	 * Entry point that runs the preload; at present it has no effect on the tables.
	 */
	public void init() {
		preloadItems();
	}
	
	/**
	 * Preloads data into the tables; currently does nothing.
	 */
	public void preloadItems() {
		
	}
}
