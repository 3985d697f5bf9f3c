package com.quatatec.turningtool.dao;

import java.util.List;

import org.sakaiproject.genericdao.api.GeneralGenericDao;

/**
 * Classes that implement this interface will provide database functionality for the TurningTool application.
 */
public interface TurningToolDao extends GeneralGenericDao {
	/**
	 * 
	 * Use this method to execute a named query.
	 * 
	 * @param clazz The class of object that you wish to receive.
	 * @param queryName The name of the query you wish to execute.
	 * @param params The parameters, if any, for the query.
	 * @return The <code>List</code> of matching entries from the database.
	 */
	public <T> List<T> findByNamedQuery(Class<T> clazz, String queryName, Object[] params);
	
	/**
	 * Use this method to set the deleted flag on all non-deleted <code>DeviceIdMapping</code>s in the database.
	 * 
	 * @return The number of <code>DeviceIdMapping</code>s successfully updated.
	 */
	public int setAllDeviceIdMappingsDeleted();
	
	/**
	 * Marks all <code>CourseBasedDeviceIdMapping</code>s of the given site as deleted.
	 * 
	 * @param siteId The site whose mappings are marked deleted; must not be null or empty.
	 * @return The number of mappings updated.
	 */
	public int setAllCourseBasedDeviceIdMappingsDeletedForCourse(String siteId);
}
