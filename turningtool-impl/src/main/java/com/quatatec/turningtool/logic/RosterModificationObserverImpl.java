/*
 * Watches platform events for changes to site or group membership and drops course-based Device ID
 * mappings that no longer match the site's roster. init() must run once, after both setters, so
 * that update() receives events. update() passes only membership events to processEvent(), which
 * resolves the affected Site and hands it to processSite(). processSite() loads the roster with
 * each participant's Device IDs and the site's course-based mappings. It then marks as deleted,
 * and saves, each mapping whose external Device ID no participant holds.
 */
package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.DeviceMappingException;
import com.quatatec.turningtool.model.CourseBasedDeviceIdMapping;
import com.quatatec.turningtool.model.CourseParticipant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sakaiproject.entity.api.Reference;
import org.sakaiproject.entity.cover.EntityManager;
import org.sakaiproject.event.api.Event;
import org.sakaiproject.event.cover.EventTrackingService;
import org.sakaiproject.exception.IdUnusedException;
import org.sakaiproject.site.api.Group;
import org.sakaiproject.site.api.Site;
import org.sakaiproject.site.cover.SiteService;

public class RosterModificationObserverImpl implements RosterModificationObserver {

	/**
	 * Compares the participants' sorted Device IDs joined by commas, so {"b","a"} becomes "a,b",
	 * and "a,b" sorts before "c" by String.compareTo.
	 */
	private static final Comparator<CourseParticipant> PARTICIPANT_COMPARATOR =	new Comparator<CourseParticipant>() {
		
		/**
		 * Orders participants by their sorted, comma-joined Device IDs; participants
		 * without Device IDs are treated as "greater than" those with Device IDs.
		 */
		@Override
		public int compare(CourseParticipant p1, CourseParticipant p2) {
			String p1DeviceIds = getDeviceIdsAsString(p1);
			String p2DeviceIds = getDeviceIdsAsString(p2);
			
			if (checkEmpty(p1DeviceIds)) {
				if (checkEmpty(p2DeviceIds)) {
					return 0;
				}
				// Only p1 has no Device IDs, so it sorts after p2. Two participants without IDs
				// compare as equal.
				return Integer.MAX_VALUE;
			}
			
			if (checkEmpty(p2DeviceIds)) {
				return Integer.MIN_VALUE;
			}
			
			return p1DeviceIds.compareTo(p2DeviceIds);
		}

		private boolean checkEmpty(String check) {
			return (check == null || check.length() == 0);
		}

		private String getDeviceIdsAsString(CourseParticipant participant) {
			StringBuffer resultBuffer = new StringBuffer();
			// The IDs are copied before sorting, so the participant's own collection keeps its
			// order.
			List<String> deviceIdList = new ArrayList<String>(participant.getDeviceIds());
			
			//sort it...
			Collections.sort(deviceIdList);
			
			//now make a String out of it...
			for (String deviceId : deviceIdList) {
				// A comma goes only between IDs, so a single ID "x" yields "x" and no IDs yield
				// "", which checkEmpty treats as missing.
				if (resultBuffer.length() > 0) { resultBuffer.append(","); }
				resultBuffer.append(deviceId);
			}
			return resultBuffer.toString();
		}
	};
			
	private static final String SITE_REF_PREFIX = SiteService.REFERENCE_ROOT + "/";
	
	private final Log logger = LogFactory.getLog(getClass());
	
	private ExternalLogic externalLogic;
	
	private TurningToolLogic turningToolLogic;

	/**
	 * @param externalLogic the externalLogic to set
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}

	/**
	 * @param turningToolLogic the turningToolLogic to set
	 */
	public void setTurningToolLogic(TurningToolLogic turningToolLogic) {
		this.turningToolLogic = turningToolLogic;
	}
	
	/**
	 * Registers this observer with the EventTrackingService.
	 */
	public void init() {
		logger.info("Registering RosterModificationObserver with the EventTrackingService");
		// The platform calls update() on this instance for every event from now on.
		EventTrackingService.addObserver(this);
	}

	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object argument) {
		// Observers can receive arguments other than Events, and those are ignored.
		if (!Event.class.isAssignableFrom(argument.getClass())) {
			return;
		}
		
		Event event = Event.class.cast(argument);
		
		// Only site and group membership updates go on to the roster check.
		if (accept(event)) {
			logger.debug("OBSERVABLE: " + observable + "...ARGUMENT: " + argument);
			logger.debug("Event attributes: (getEvent()=" + event.getEvent() + "), (getResource()=" + event.getResource() + "), (getUserId=" + event.getUserId() + ")");
			logger.info("Processing SECURE_UPDATE_SITE_MEMBERSHIP event on RosterModificationObserver");
			processEvent(event);
		}
	}

	/**
	 * Accepts site and group membership update events.
	 */
	private boolean accept(Event event) {	
		if (SiteService.SECURE_UPDATE_SITE_MEMBERSHIP.equals(event.getEvent())
				|| SiteService.SECURE_UPDATE_GROUP_MEMBERSHIP.equals(event.getEvent())) {
			return true;
		}

		return false;
	}
	
	private void processEvent(Event event) {
		Reference reference = null;
		
		try {
			// The event resource becomes a Reference, whose id serves as the site id when the
			// resource names a site.
			reference = EntityManager.newReference(event.getResource());
			Site site = null;
			
			if (SiteService.SECURE_UPDATE_SITE_MEMBERSHIP.equals(event.getEvent())) {
				site = SiteService.getSite(reference.getId());
			} else if (SiteService.SECURE_UPDATE_GROUP_MEMBERSHIP.equals(event.getEvent())) {
				//the resource may refer to a group; fall back to the referenced site otherwise
				Group group = SiteService.findGroup(event.getResource());
				
				// The resource named a group, so the site that contains it is checked. Otherwise
				// the resource is read as a site reference.
				if (group != null) {
					site = group.getContainingSite();
					logger.debug("Setting SiteId from \"" + group.getId() + "\" to \"" + site.getId() + "\"");
				} else {
					site = SiteService.getSite(reference.getId());
				}
			}
			
			if (site != null) { processSite(site, event.getUserId()); } else { 
				logger.error("Error determining site from " + event.getEvent() + "'s resource: " + event.getResource());
			}
		} catch (IdUnusedException e) {
			logger.error("Error retrieving Site object (id = " + reference.getId() + ") for event; failed to process", e);
		}
	}
	
	private void processSite(Site site, String userId) {

		try {
			// Sites for which isAdminUserSite returns true are left untouched.
			if (!externalLogic.isAdminUserSite(site.getId())) {
				// The injected TurningToolLogic must be a TurningToolLogicImpl, or this cast
				// throws ClassCastException.
				TurningToolLogicImpl logicImpl = TurningToolLogicImpl.class.cast(turningToolLogic);
				List<CourseParticipant> participants = logicImpl.getTurningPointRosterUncheckedForAllDevice(site.getId());
				// Participants with Device IDs sort first, so the search below reaches them before
				// the participants without IDs.
				Collections.sort(participants, PARTICIPANT_COMPARATOR);
				
				List<CourseBasedDeviceIdMapping> deviceIds = logicImpl.findAllCourseBasedMappingsForSite(site.getId());
				
				//mark mappings whose device no participant of the roster holds as deleted
				for (CourseBasedDeviceIdMapping deviceId : deviceIds) {
					boolean found = false;
					
					for (CourseParticipant participant : participants) {
						// Mappings are matched only on the external Device ID, and any single
						// participant holding that ID keeps the mapping.
						if (participant.getDeviceIds().contains(deviceId.getExternalDeviceId())) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						logger.info("Removing Device ID mapping between User \"" + deviceId.getUserId() + "\" and Device \"" + deviceId.getExternalDeviceId() + "\" in the site \"" + deviceId.getSiteId() + "\"");
						deviceId.setDeleted(Boolean.TRUE);
						// Each unmatched mapping is saved on its own. A DeviceMappingException
						// ends the loop, and the mappings saved before it stay deleted.
						logicImpl.doMappingSaveInSiteUnchecked(deviceId, site.getId());
					}
				}
				
			}
		} catch (DeviceMappingException e) {
			logger.error("RosterModificationObserver failed to process the new site roster: ", e);
		}
		
	}
}
