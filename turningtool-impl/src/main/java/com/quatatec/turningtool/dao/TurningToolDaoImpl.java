package com.quatatec.turningtool.dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.sakaiproject.genericdao.hibernate.HibernateGeneralGenericDao;

/**
* Implementation of data interface to store information to the persistent Sakai DB
*/
public class TurningToolDaoImpl extends HibernateGeneralGenericDao implements TurningToolDao {
	
	private static Log log = LogFactory.getLog(TurningToolDaoImpl.class);
	
	public void init() {
		log.debug("init");
	}

	@SuppressWarnings("unchecked")
	@Override
	/**
	 * Executes a non-dynamic query defined in a hibernate mapping file.
	 */
	public <T> List<T> findByNamedQuery(final Class<T> clazz, final String queryName, final Object[] params) {
		// Each result row must be an instance of clazz or a subclass; one mismatching row fails
		// the whole call instead of being skipped.
		List<T> result = new ArrayList<T>();
		final Query query = getSessionFactory().getCurrentSession().getNamedQuery(queryName);
		if (query == null) {
			throw new IllegalArgumentException("The named query \"" + queryName + "\" does not exist");
		}
		// Parameters bind positionally from index 0, so params must follow the order of the
		// placeholders in the named query; an empty array binds nothing.
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		try {
			List<?> resultList = query.list();
			for (Object o: resultList) {
				if (clazz.isAssignableFrom(o.getClass())) {
					result.add(clazz.cast(o));
				}
				else {
					throw new IllegalArgumentException("The class passed to findByNamedQuery does not equal that returned by the query");
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("The class passed to findByNamedQuery does not equal that returned by the query");
		}
		return result;
	}

	@Override
	/**
	 * This deletes all the user to device id mappings for the installation.
	 * 
	 * @return the number of mappings set to deleted.
	 */
	public int setAllDeviceIdMappingsDeleted() {
		int result = 0;
		// Only rows not yet deleted are touched, so the returned count excludes mappings that were
		// already marked deleted.
		Query query = getSessionFactory().getCurrentSession().createQuery("UPDATE DeviceIdMapping mapping SET mapping.deleted = true WHERE mapping.deleted = false");
		result = query.executeUpdate();
		return result;
	}

	@Override
	/**
	 * Updates all the course based user to device id mappings to the deleted state for the given site.
	 * 
	 * @param siteId
	 * @return the number of records deleted.
	 */
	public int setAllCourseBasedDeviceIdMappingsDeletedForCourse(final String siteId) {
		int result = 0;
		// Rejects null and "" before a session query is built, so no update ever runs without a
		// site filter.
		if (siteId == null || siteId.length() == 0) {
			throw new IllegalArgumentException("You can't pass an empty siteId to this method!");
		}
		// Unlike the installation-wide update, this one also matches rows already marked deleted,
		// so the count can include them.
		Query query = getSessionFactory().getCurrentSession().createQuery("UPDATE CourseBasedDeviceIdMapping mapping SET mapping.deleted = true WHERE siteId = ?");
		query.setParameter(0, siteId);
		result = query.executeUpdate();
		return result;
	}
	
}
