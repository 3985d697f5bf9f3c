package com.quatatec.turningtool.dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.sakaiproject.genericdao.hibernate.HibernateGeneralGenericDao;

/**
 * Implementation of TurningToolDao.
 */
public class TurningToolDaoImpl extends HibernateGeneralGenericDao implements TurningToolDao {
	private static Log log = LogFactory.getLog(TurningToolDaoImpl.class);

	public void init() {
		log.debug("init");
	}

	/**
	 * (non-Javadoc)
	 * @see com.quatatec.turningtool.dao.TurningToolDao#findByNamedQuery(java.lang.Class, java.lang.String, java.lang.Object[])
	 */
	@Override
	public <T> List<T> findByNamedQuery(Class<T> clazz, String queryName, Object[] params) {
		List<T> result = new ArrayList<T>();
		Query query = getSession().getNamedQuery(queryName);
		
		if (query == null) {
			throw new IllegalArgumentException("The named query \"" + queryName + "\" does not exist");
		}
		
		for (int i = 0; i < params.length; i++) { query.setParameter(i, params[i]); }
		
		try {
			List<?> resultList = query.list();
			
			for (Object o : resultList) {
				if (clazz.isAssignableFrom(o.getClass())) {
					result.add(clazz.cast(o));
				} else {
					throw new IllegalArgumentException("The class passed to findByNamedQuery does not equal that returned by the query");
				}
			}
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException("The class passed to findByNamedQuery does not equal that returned by the query");
		}
		
		return result;
	}

	/**
	 * (non-Javadoc)
	 * @see com.quatatec.turningtool.dao.TurningToolDao#setAllDeviceIdMappingsDeleted()
	 */
	@Override
	public int setAllDeviceIdMappingsDeleted() {
		int result = 0;
		
		Query query = getSession().createQuery("UPDATE DeviceIdMapping mapping SET mapping.deleted = true WHERE mapping.deleted = false");
		result = query.executeUpdate();
		
		return result;
	}

	
	/**
	 * (non-Javadoc)
	 * @see com.quatatec.turningtool.dao.TurningToolDao#setAllCourseBasedDeviceIdMappingsDeletedForCourse(java.lang.String)
	 */
	@Override
	public int setAllCourseBasedDeviceIdMappingsDeletedForCourse(String siteId) {
		int result = 0;
		
		if ((siteId == null) || (siteId.length() == 0)) { throw new IllegalArgumentException("You can't pass an empty siteId to this method!"); }
		
		Query query = getSession().createQuery("UPDATE CourseBasedDeviceIdMapping mapping SET mapping.deleted = true WHERE siteId = ?");
		query.setParameter(0, siteId);
		result = query.executeUpdate();
		
		return result;
		
	}
}
