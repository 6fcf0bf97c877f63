/*
 * Runs a periodic directory location optimization over every domain that the AdService domain
 * callback reports. ScheduledExecutor fires an Optimizer every 30 seconds, but each run returns at
 * once until nextOptimizeTime. The Optimizer sets that time in its finally block from the
 * configured optimizer period, and doReschedule clears it so the next tick runs. A run reloads
 * policy settings, then passes over the domain names up to three times: domain controllers first,
 * then service, join and enroll accounts with global catalogs, then, when OrgUnit sync is on,
 * OrgUnits followed by cache file cleanup. Subclasses supply each step through the abstract
 * methods.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdGetOrgUnitResponse;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.model.AdAddress;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.util.OrgUnitSyncUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This is an abstract class for directory location selection
 *
 */

public abstract class AbstractDirectoryLocationOptimizer {
	private final static Logger logger = LogManager.getLogger();
	/**
	 * Shared by all instances and fetched once from the factory when the class loads.
	 */
	protected final static AdService adService = AdServiceFactory.getInstance().getAdService();
	protected GlobalPropertyCache gpc = GlobalPropertyCache.getInstance();

	/**
	 * Every run passes true; what the flag does is left to the subclass.
	 */
	protected abstract void loadDynamicPolicySettings(boolean doDnsCacheFlush);

	protected abstract void logStats();

	protected abstract void discoverAndOptimize(AdDomain domain);

	protected abstract void optimizeServiceAccounts(AdDomain domain);

	protected abstract void optimizeDomainJoinAccounts(AdDomain domain);

	protected abstract void optimizeDomainEnrollAccounts(AdDomain domain);

	protected abstract void discoverAndOptimizeGCs(AdDomain domain, Map<String, List<AdAddress>> visitedMap);

	protected abstract AdGetOrgUnitResponse optimizeDomainOrgUnits(AdDomain domain);

	/**
	 * Epoch milliseconds before which Optimizer.run does nothing; volatile so a write from
	 * doReschedule on any thread is seen by the scheduler thread.
	 */
	private volatile long nextOptimizeTime;

	public class ScheduledExecutor {
		private final Logger logger = LogManager.getLogger();
		private static final long INITIAL_DELAY_SEC = 10L; //10 secs
		private static final long PERIOD_SEC = 30L;
		private static final long CLEANUP_TIMEOUT_SEC = 5L;
		private ScheduledExecutorService scheduler = null;

		/**
		 * Does nothing if already started; otherwise one thread runs a new Optimizer first after
		 * 10 seconds, then every 30 seconds.
		 */
		public void start() {
			if (scheduler == null) {
				logger.info("Beginning scheduled executor");
				scheduler = Executors.newSingleThreadScheduledExecutor();
			    scheduler.scheduleAtFixedRate(new Optimizer(),
			    		INITIAL_DELAY_SEC, PERIOD_SEC, TimeUnit.SECONDS);
			}
		}

		/**
		 * Waits up to 5 seconds for a running task, then forces shutdown in finally whether or not
		 * the wait finished. It then clears scheduler so start can build a new one.
		 */
		public void stop() {
			if (scheduler != null) {
				logger.info("Ending scheduled executor");
		        try {
					scheduler.shutdown();
			        scheduler.awaitTermination(CLEANUP_TIMEOUT_SEC, TimeUnit.SECONDS);
		        } catch (InterruptedException err) {
				} finally {
			        scheduler.shutdownNow();
				}
		        scheduler = null;
			}
		}
	}

	protected void doReschedule() {
		// Zero is earlier than any current time, so the next 30-second tick does a full run
		// instead of waiting out the period.
		nextOptimizeTime = 0;
	}

	protected class Optimizer implements Runnable {
		@Override
		public void run() {

			// Example: with an optimizer period of 300 seconds, ticks in the 300 seconds after a
			// run ends return here, and the first tick after that runs again.
			if (System.currentTimeMillis() < nextOptimizeTime) {
				return;
			}

			try {
				loadDynamicPolicySettings(true);
				logStats();

				// The callback may be null. Then domainNames stays null and the run stops at the
				// empty check below, so the later loops can use the callback without a null check.
				AdDomainCallback adDomainCallback = adService.getAdDomainCallback();
				long startTime = System.currentTimeMillis();

				logger.info("Directory location optimization started");

				// 1. discover/optimize domain controller addresses
				logger.info("Discovering and optimizing access to domain controllers for all domains");

				Collection<String> domainNames = null;
				try {
					if (adDomainCallback != null) {
						domainNames = adDomainCallback.getDomainNames();
					}
				} catch (Exception e) {
					logger.error("Unable to optimize Directory access, domain list retrieval has failed", e);
					// Returning inside try still runs the finally block, so a failed run also sets
					// the next run a full period later.
					return;
				}

				if (CollectionUtils.isEmpty(domainNames)) {
					logger.warn("Unable to optimize Directory access, domain list is empty");
					return;
				}

				// Each domain is caught on its own so one failure does not stop the others; every
				// pass looks the domains up again instead of reusing the first lookup.
				for (String domainName : domainNames) {
					try {
						AdDomain domain = adDomainCallback.getDomain(domainName);
						if (domain == null) {
							logger.error("Cannot discover and optimize domain '" + domainName + "', the domain lookup has failed");
							continue;
						}
						discoverAndOptimize(domain);
					} catch (Exception e) {
						logger.error("Unable to optimize directory access for domain: {}, caught exception: {}",
										domainName, e.getMessage());
						logger.debug("Exception details:", e);
					}
				}

				logger.info("Completed discovery and optimization of domain controllers for all domains");

				// 2. discover/optimize service account addresses
				// 3. discover/optimize global catalog server addresses
				logger.info("Discovering and optimizing access to service accounts and global catalog servers");

				// One map goes to every discoverAndOptimizeGCs call in this pass, so addresses
				// recorded for one domain can be seen when later domains are handled.
				Map<String, List<AdAddress>> visitedMap = new HashMap<>();

				for (String domainName : domainNames) {
					try {
						AdDomain domain = adDomainCallback.getDomain(domainName);
						if (domain == null) {
							logger.error("Cannot discover and optimize domain '" + domainName + "', the domain lookup has failed");
							continue;
						}
						// Order per domain is service, join and enroll accounts, then global
						// catalogs; an exception in any of them skips the rest for that domain.
						optimizeServiceAccounts(domain);
						optimizeDomainJoinAccounts(domain);
						optimizeDomainEnrollAccounts(domain);
						discoverAndOptimizeGCs(domain, visitedMap);
					} catch (Exception e) {
						logger.error("Unable to optimize service accounts and global catalog access for domain: {}, caught exception: {}",
										domainName, e.getMessage());
						logger.debug("Exception details:", e);
					}
				}

				logger.info("Completed discovery and optimization of service accounts and global catalog servers");

				// 4. discover OrgUnits for each domain
				Boolean ouSyncEnabled = gpc.getValue("ad.orgUnit.sync.enabled",
						GlobalPropertyConstants.DEFAULT_OU_SYNC_ENABLED_VALUE);
				if (Boolean.TRUE.equals(ouSyncEnabled)) {
					logger.info("Discovering OrgUnits for all domains");

					// we keep track of OrgUnit cache files not to delete them later
					Set<String> protectedFiles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

					for (String domainName : domainNames) {
						try {
							AdDomain domain = adDomainCallback.getDomain(domainName);
							if (domain == null) {
								logger.error("Cannot discover OrgUnits for domain '" + domainName + "', the domain lookup has failed");
								continue;
							}
							AdGetOrgUnitResponse response = optimizeDomainOrgUnits(domain);
							if (response != null) {
								// OrgUnitFile
								File file = response.getOrgUnitFile();
								if (file != null) {
									protectedFiles.add(file.getCanonicalPath());
								}
								// OrgUnitMetaDataFile
								file = response.getOrgUnitMetaDataFile();
								if (file != null) {
									protectedFiles.add(file.getCanonicalPath());
								}
							}
						} catch (Exception e) {
							logger.error("Unable to discover OrgUnits for domain: {}, caught exception: {}",
											domainName, e.getMessage());
							logger.debug("Exception details:", e);
						}
					}

					// the processing is complete, remove the old cache files
					try {
						// Runs only after every domain has been tried, so all files from this pass
						// are in the set before cleanup.
						OrgUnitSyncUtil.cleanupOldCacheFiles(protectedFiles);
					}
					catch(Exception e) {
						logger.error("Unable to cleanup old OrgUnit cache files, caught exception: {}", e.getMessage());
						logger.debug("Exception details:", e);
					}

					logger.info("Completed discovery of OrgUnits for all domains");
				}

				long finishTime = System.currentTimeMillis();
				long execTime = finishTime - startTime;
				logger.info("Directory location optimization finished, expired time = " + execTime + " ms");
			} catch (Exception e) {
				logger.error("Unable to optimize Directory access", e);
			} finally {
				// Set in finally so the next run time follows success, failure or an early return.
				// The period is read again each time, so a changed setting applies from the next
				// run.
				Long optimizerPeriodSecs = gpc.getValue("fabric.ad.optimizer.period",
								GlobalPropertyConstants.DEFAULT_OPTIMIZER_PERIOD_SECS_VALUE);
				nextOptimizeTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(optimizerPeriodSecs);
			}
		}
	}
}
