/*
 * Collects health for every known domain, assigns each an OK, WARN, ERROR or UNKNOWN state, and
 * mirrors the result into the shared "DomainHealth" tracker as one object per broker and domain.
 * Domains come from WinAuthUtils and, when the AD service feature is enabled, from the no-trust
 * domain report, merged by DNS name. Each object is updated with retries and added afterwards if
 * it did not exist yet. Objects owned by this broker that were not reported on this pass are then
 * removed. runHealthUpdateLoop repeats the whole pass every minute without end.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.coreadmin.monitor.DomainInfo.Contactable;
import com.solbevo.vdi.coreadmin.monitor.DomainInfo.DomainState;
import com.solbevo.vdi.coreadmin.monitor.DomainInfo.DomainTrust;
import com.solbevo.vdi.coreadmin.monitor.DomainMonitor.TrackerAttributes;
import com.solbevo.vdi.coreadmin.monitor.MonitorUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for writing the
 * domain health info into tracker.
 */
public class DomainHealth {

	// ** Constants **
	private static Logger logger = Logger.getLogger(DomainHealth.class);

	/**
	 * The tracker manager and the "DomainHealth" instance are fetched once at class load and
	 * shared by every pass.
	 */
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final TrackerInstance trackerInstance =
								trackerManager.getTrackerInstance("DomainHealth");

	public static void getDomainHealth() {

		String brokerName = HealthUtil.getComputerName();
		String ocsId = HealthUtil.getCSObjectGuid();

		// When this result has error text, none of its domains are used; only no-trust domains, if
		// any, are written, and this broker's other existing entries are removed at the end of the
		// pass.
		PropertyBag domainHealth = WinAuthUtils.getDomainHealth(false);
		List<PropertyBag> domainHealthBags = new ArrayList<>();
		// Holds the DNS names already taken, so a no-trust domain whose DNS name matches an
		// earlier one is skipped; the match is case-sensitive because this is a plain HashSet of
		// strings.
		Set<String> domainNames = new HashSet<>();
		if (domainHealth.getErrorText() == null) {
			// Every bag is kept, including one without a DNS name; only the DNS set ignores those.
			domainHealthBags.addAll(domainHealth.getBags("domain"));
			for (PropertyBag domain : domainHealthBags) {
				String dns = domain.get("dns", null);
				if (dns != null) {
					domainNames.add(dns);
				}
			}
		}

		if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
			List<PropertyBag> noTrustDomainInfos = HorizonAdServiceClient.getInstance().getHealthOfNoTrustDomains()
					.getBags("no-trust-domain");

			for (PropertyBag domain : noTrustDomainInfos) {
				String dns = domain.get("dns", null);
				if (dns != null) {
					// Set.add returns false for a name already present, which is what filters
					// duplicates; no-trust entries without a DNS name are never added.
					if(domainNames.add(dns)) {
						domainHealthBags.add(domain);
					}
				}
			}
		}
		// Snapshot of the ids already tracked; each reported domain removes its own id from it, so
		// what remains afterwards are stale entries.
		List<String> trackerIds = trackerInstance.getTrackerObjectIds();
		for (PropertyBag domain : domainHealthBags) {

			String name = domain.get("name", "");
			String dns = domain.get("dns", "");
			String trustType = domain.get("trustType", "");
			String contactable = domain.get("contactable", "");
			boolean isNT4 = domain.getBool("isNT4", false);

			// Example: trust "TwoWay" and contactable "CannotBind" give ERROR, while an unlisted
			// trust type with "CannotBind" gives WARN; an NT4 domain is always UNKNOWN, and every
			// comparison ignores case.
			String state = DomainState.UNKNOWN.toString();
			if (isNT4) {
				state = DomainState.UNKNOWN.toString();
			} else if (!DomainTrust.TWOWAY.toString().equalsIgnoreCase(trustType) &&
					!DomainTrust.TWOWAYFOREST.toString().equalsIgnoreCase(trustType) &&
					!DomainTrust.MANUAL.toString().equalsIgnoreCase(trustType) &&
					!DomainTrust.PRIMARYDOMAIN.toString().equalsIgnoreCase(trustType)) {
				if (Contactable.FULLYACCESSIBLE.toString().equalsIgnoreCase(contactable)) {
					state = DomainState.OK.toString();
				} else if (Contactable.CANNOTBIND.toString().equalsIgnoreCase(contactable)) {
					state = DomainState.WARN.toString();
				} else {
					state = DomainState.ERROR.toString();
				}
			} else {
				if (Contactable.FULLYACCESSIBLE.toString().equalsIgnoreCase(contactable)) {
					state = DomainState.OK.toString();
				} else {
					state = DomainState.ERROR.toString();
				}
			}

			// The key combines this broker's computer name and the domain name; a bag with no name
			// gives a key ending in "|".
			String trackerId = brokerName + "|" + name;
		 
			// Matching ignores case, and only the first matching id is removed.
			for (Iterator<String> iter = trackerIds.iterator(); iter.hasNext();) {
				String id = iter.next();
				// Remove from the old list if it is still in the current list.
				// At the end any elements left over should be removed.
				if (id.equalsIgnoreCase(trackerId)) {
					iter.remove();
					break;
				}
			}
			boolean add = false;
			// An existing object is reused; a new one is only built here and joins the tracker
			// after its attributes are pushed.
			TrackerObject trackerObject = trackerInstance.getTrackerObject(trackerId);
			if (null == trackerObject) {
				trackerObject = new TrackerObject(trackerId);
				if (logger.isDebugEnabled()) {
					logger.debug("Creating updater for tracker object  " + trackerId);
				}
				add = true;
			}

			TrackerException tex = null;
			// Up to 10 attempts with sleeps of retryCount * 10 ms (0, 10 … 90 ms, 450 ms at most);
			// this loop retries every TrackerException and does not check whether it is permanent.
			int maxRetryCount = 10;
			int retryCount = 0;
			while (retryCount < maxRetryCount) {
				// Pack the information in the tracker object
				Updater updater = trackerObject.getUpdater();
				updater.setString(TrackerAttributes.ATTR_DOMAIN_NAME.toString(), name);
				updater.setString(TrackerAttributes.ATTR_DOMAIN_DNS.toString(), dns);
				updater.setString(TrackerAttributes.ATTR_DOMAIN_STATE.toString(), state);
				updater.setString(TrackerAttributes.ATTR_DOMAIN_TRUSTTYPE.toString(), trustType);
				updater.setString(TrackerAttributes.ATTR_DOMAIN_CONTACTABLE.toString(), contactable);
				updater.setString(TrackerAttributes.ATTR_DOMAIN_ISNT4.toString(), isNT4 ? "true" : "false");
				updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
				updater.setString(TrackerAttributes.ATTR_DOMAIN_CSGUID.toString(), ocsId);
				try {
					trackerObject.pushUpdates(updater);
					// Cleared on success so that an error from an earlier attempt is not reported
					// below.
					tex = null;
					break;
				} catch (TrackerException ex) {
					logger.debug("Failed to update tracker for " + name + ", attempt number=" + retryCount);
					tex = ex;
				}
				try {
					// Any exception here, interruption included, is ignored and the retry goes on.
					Thread.sleep(retryCount * 10);
				} catch (Exception ex) {
				}
				retryCount++;
			}

			if (tex != null) {
				logger.debug("Failed to perform update on domain tracker for " + trackerId, tex);
				logger.error("Failed to perform update on domain tracker for " + trackerId);
			}

			// The add depends only on whether the object was new, not on whether the pushes above
			// succeeded.
			if (add) {
				AddException ex = null;
				if (logger.isDebugEnabled()) {
					logger.debug("Adding tracker object  " + trackerId);
				}
				retryCount = 0;
				while (retryCount < maxRetryCount) {
					try {
						trackerInstance.addTrackerObject(trackerObject, false);
						ex = null;
						break;
					} catch (AddException e) {
						logger.debug("Information for domain " + trackerId + " could not be created in domain tracker");
						ex = e;
						// A permanent failure ends the add retries at once; other failures retry
						// with the same growing sleep.
						if (e.isPermanent()) {
							break;
						}
					}
					try {
						Thread.sleep(retryCount * 10);
					} catch (Exception e) {
					}
					retryCount++;
				}
				if (ex != null) {
					logger.debug(
							"Failed to create domain object in domain tracker for " + trackerId, ex);
					logger.error("Failed to create domain object in domain tracker for " + trackerId);
				}
			}
		}

		// At this point any tracker ids that have not been
		// visited should be removed
		for (Iterator<String> iter = trackerIds.iterator(); iter.hasNext();) {
			String trackerId = iter.next();
			// Only ids whose broker part, as returned here, equals this broker name ignoring case
			// are removed; null results and other brokers' ids are skipped.
			String brokerId = MonitorUtil.aggregatedTrackerId2Broker(trackerId);

			// Only want to remove our domains...
			if (brokerId == null
					|| !brokerId.equalsIgnoreCase(brokerName)) {
				continue;
			}
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(
							"Could not find information for domain " + trackerId + ", will remove");
				}
				// A failed remove is logged and the loop goes on to the next id, so the entry is
				// tried again on the next pass.
				trackerInstance.removeTrackerObject(trackerId);
			}
			catch (RemoveException e) {
				logger.error("Could not remove domain information for " + trackerId);
			}
		}

	}

	/**
	 * Passes are separated by a 60,000 ms sleep after each run, so the period is one minute plus
	 * the pass's own run time; an interrupted sleep is logged and the loop continues.
	 */
	public static void runHealthUpdateLoop() {
		while (true) {
			if (logger.isTraceEnabled()) {
				logger.trace("Updating domain health information");
			}
			getDomainHealth();
		  try {
			  Thread.sleep(60000);
		  } catch (Exception e) {
			  logger.debug("Sleep interrupted during domainHealthUpdate()", e);
		  }
		}
	}

}
