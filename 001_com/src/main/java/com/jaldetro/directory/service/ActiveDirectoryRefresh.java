package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdDomainUsersResult;
import com.jaldetro.directory.api.AdRefreshCache;
import com.jaldetro.directory.api.AdRefreshCacheResult;
import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.api.UserAttributesWrapper;
import com.jaldetro.directory.config.AdDomainCallback;
import com.jaldetro.directory.config.AdGlobalConfigCallback;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.model.AdDomain;
import com.jaldetro.directory.model.AdGroup;
import com.jaldetro.directory.model.AdUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class retrieves the users from the AD Domains and updates the 
 * domainUsers map. It runs in its own thread.
 */
public class ActiveDirectoryRefresh extends Thread implements AdRefreshCache {
	
	/**
	 * Grace added to the refresh timeout before the main loop stops waiting on a domain worker.
	 */
	private static final int HALF_MINUTE_MILLIS = 30 * 1000;
	
	private static final long DEFAULT_TIME_TO_WAIT_FOR_WORKER = 10000;
	
	private static final long HALF_RANDOM_WORKER_STARTUP_DELAY = 4 * 1000;
	
	private static final float DEFAULT_MAP_LOAD_FACTOR = 0.75F;
	private static final int DEFAULT_MAP_INIT_CAPACITY = 16;
	
	private static final AdService adService = AdServiceFactory.getInstance().getAdService();
	private static final Logger logger = LogManager.getLogger();

	// We keep state on the worker thread so we can interrupt and join it when stopping.
	private Thread workerThread;
	private int userThreadPoolSize = GlobalPropertyConstants.DEFAULT_USER_THREAD_POOL_SIZE_VALUE;
	private int numGroupFetchers = GlobalPropertyConstants.DEFAULT_USER_NUM_GROUP_FETCHERS_VALUE;
	private int sleepInterval = GlobalPropertyConstants.DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE;
	private int threadTimeout = GlobalPropertyConstants.DEFAULT_MAX_THREAD_RUNNING_TIME_VALUE;
	private boolean threadTimeoutTest = GlobalPropertyConstants.DEFAULT_USER_CACHE_THREAD_TIMEOUT_TEST_VALUE;
	private long TIME_TO_WAIT_FOR_WORKER;

	/**
	 * Read by the refresh loop, the domain workers and the fetchers to end their waits.
	 */
	private volatile boolean stopWorker = false;

	private Map<String, Map<String, AdUser>> domainUsers = new ConcurrentHashMap<>();

	private Map<String, Map<String, AdGroup>> domainGroups = new HashMap<>();

	//groups retrieved by the group fetchers
	private Map<String, Map<String, AdGroup>> retrievedGroups = new HashMap<>();

	private Map<String, Map<String, List<String>>> groupsForUser = new HashMap<>();
	
	private Map<String, ConcurrentHashMap<Integer, List<String>>> hashCodeToGroupGUIDs = new HashMap<>();

	private AtomicBoolean newRefreshPending = new AtomicBoolean(false);
	
	private volatile boolean refreshInProgress = false;

	private volatile long lastRefreshTriggerTime = 0;

	private volatile long refreshCount = 0;

	/**
	 * INSTANCE must stay below adService and logger. Static fields are initialised in source
	 * order, and the constructor reads both through the settings loaders, so moving this line up
	 * would make those calls see null.
	 */
	private static final ActiveDirectoryRefresh INSTANCE = new ActiveDirectoryRefresh();
	
	protected static AdRefreshCache getInstance() {
		return INSTANCE;
	}

	private ActiveDirectoryRefresh() {

		loadStaticPolicySettings();

		loadDynamicPolicySettings(false);
		
	}

	public void loadStaticPolicySettings() {
		// This is the per-wait budget for one worker, e.g. 10000 + a 5000 ms socket timeout =
		// 15000 ms. It bounds the join in stopWorkerThread and each of the two gets per fetcher in
		// stopGroupFetchers, so one fetcher can hold things up for about 30000 ms.
		TIME_TO_WAIT_FOR_WORKER = DEFAULT_TIME_TO_WAIT_FOR_WORKER	+ adService.getSocketTimeout();

		logger.info("TIME_TO_WAIT_FOR_WORKER={} ms", TIME_TO_WAIT_FOR_WORKER);
	}

	public void loadDynamicPolicySettings(boolean isReload) {
		
		AdGlobalConfigCallback cb = adService.getAdGlobalConfigCallback();
		
		int previousUserThreadPoolSize = userThreadPoolSize;
		try {
			String threadPoolSizeStr = cb.getValue("user.cache.threadPoolSize", 
					GlobalPropertyConstants.DEFAULT_USER_THREAD_POOL_SIZE_VALUE.toString());

			userThreadPoolSize = Integer.parseInt(threadPoolSizeStr);

		} catch (Throwable t) {
			logger.warn("Error initializing userThreadPoolSize, will default to {}", GlobalPropertyConstants.DEFAULT_USER_THREAD_POOL_SIZE_VALUE, t);
			userThreadPoolSize = GlobalPropertyConstants.DEFAULT_USER_THREAD_POOL_SIZE_VALUE;
		}

		// Only log if there is a change in the set value
		if (! isReload || userThreadPoolSize != previousUserThreadPoolSize) {
			logger.info("Set userThreadPoolSize={}", userThreadPoolSize);
		}

		
		int previousNumGroupFetchers = numGroupFetchers;
		try {
			String numGroupFetchersStr = cb.getValue("user.cache.numGroupFetchers", 
					GlobalPropertyConstants.DEFAULT_USER_NUM_GROUP_FETCHERS_VALUE.toString());

			numGroupFetchers = Integer.parseInt(numGroupFetchersStr);

		} catch (Throwable t) {
			logger.warn("Error initializing numGroupFetchers, will default to {}", GlobalPropertyConstants.DEFAULT_USER_NUM_GROUP_FETCHERS_VALUE, t);
			numGroupFetchers = GlobalPropertyConstants.DEFAULT_USER_NUM_GROUP_FETCHERS_VALUE;	
		}

		// Only log if there is a change in the set value
		if (! isReload || numGroupFetchers != previousNumGroupFetchers) {
			logger.info("Set numGroupFetchers={}", numGroupFetchers);
		}


		int previousSleepInterval = sleepInterval;
		try {
			String sleepIntervalStr = cb.getValue("user.cache.refreshInterval", 
					GlobalPropertyConstants.DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE.toString());

			sleepInterval = Integer.parseInt(sleepIntervalStr);

		} catch (Throwable t) {
			logger.warn("Error initializing sleepInterval, will default to {}", GlobalPropertyConstants.DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE, t);
			sleepInterval = GlobalPropertyConstants.DEFAULT_USER_CACHE_REFRESH_INTERVAL_VALUE;	
		}

		// Only log if there is a change in the set value
		if (! isReload || sleepInterval != previousSleepInterval) {
			logger.info("Set sleepInterval={}", sleepInterval);
		}

		int previousThreadTimeout = threadTimeout;
		try {
			String threadTimeoutStr = cb.getValue("user.cache.threadTimeout", 
					GlobalPropertyConstants.DEFAULT_MAX_THREAD_RUNNING_TIME_VALUE.toString());

			threadTimeout = Integer.parseInt(threadTimeoutStr);

		} catch (Throwable t) {
			logger.warn("Error initializing threadTimeout, will default to {}", GlobalPropertyConstants.DEFAULT_MAX_THREAD_RUNNING_TIME_VALUE, t);
			threadTimeout = GlobalPropertyConstants.DEFAULT_MAX_THREAD_RUNNING_TIME_VALUE;	
		}

		// Only log if there is a change in the set value
		if (! isReload || threadTimeout != previousThreadTimeout) {
			logger.info("Set threadTimeout={}", threadTimeout);
		}
		
		boolean previousThreadTimeoutTest = threadTimeoutTest;
		try {
			String threadTimeoutTestStr = cb.getValue("user.cache.threadTimeout.test", 
					GlobalPropertyConstants.DEFAULT_USER_CACHE_THREAD_TIMEOUT_TEST_VALUE.toString());

			threadTimeoutTest = Boolean.valueOf(threadTimeoutTestStr);

		} catch (Throwable t) {
			logger.warn("Error setting threadTimeoutTest, will default to {}", GlobalPropertyConstants.DEFAULT_USER_CACHE_THREAD_TIMEOUT_TEST_VALUE, t);
			threadTimeoutTest = GlobalPropertyConstants.DEFAULT_USER_CACHE_THREAD_TIMEOUT_TEST_VALUE;	
		}

		// Only log if there is a change in the set value
		if (! isReload || threadTimeoutTest != previousThreadTimeoutTest) {
			logger.info("Set threadTimeoutTest={}", threadTimeoutTest);
		}
	}

	/**
	 * These return the live maps; workers replace per-domain values in them during a refresh.
	 */
	@Override	
	public Map<String, Map<String, AdUser>> getDomainUsers() {
		return domainUsers;
	}

	
	@Override	
	public Map<String, Map<String, AdGroup>> getDomainGroups() {
		return domainGroups;
	}

	
	/**
	 * Groups from all domains are merged by GUID. A GUID present in two domains keeps the entry
	 * from the domain iterated last.
	 */
	@Override
	public Map<String, AdGroup> getAllGroups() throws Exception {
		Map<String, AdGroup> allDomainGroups = new HashMap<String, AdGroup>();
		Iterator<Map<String, AdGroup>> groupsForDomain = domainGroups.values().iterator();
		while (groupsForDomain.hasNext()) {

			Map<String, AdGroup> groups = groupsForDomain.next();
			synchronized (groups) {
				allDomainGroups.putAll(groups);
			}
		}

		return allDomainGroups;
	}



	@Override	
	public Map<String, List<String>> getUserGroups(String domain) {
		return groupsForUser.get(domain);
	}
	
	/**
	 * Lookup group information from cache without a LDAP call
	 */
	@Override
	public AdGroup getGroup(String guid) {
		AdGroup group;
		
		//First see if its in the groups retrieved by the group fetchers
		Iterator<Map<String, AdGroup>> retrievedDomainGroups = retrievedGroups.values().iterator();
		while (retrievedDomainGroups.hasNext()) {

			Map<String, AdGroup> retrievedGroupsForDomain = retrievedDomainGroups.next();

			synchronized (retrievedGroupsForDomain) {

				group = retrievedGroupsForDomain.get(guid);
				if (group != null && group.getGuid() != null && group.getGuid().equals(guid)) {
					return group;
				}

			}

		}

		//Otherwise, look in the regular groups
		Iterator<Map<String, AdGroup>> groupsForDomain = domainGroups.values().iterator();
		while (groupsForDomain.hasNext()) {

			Map<String, AdGroup> groups = groupsForDomain.next();

			synchronized (groups) {

				group = groups.get(guid);

				if (group != null && group.getGuid() != null && group.getGuid().equals(guid)) {
					return group;
				}

			}
		}

		return null;
	}

	private int getUserCacheRefreshTimeout() {
		
		if (threadTimeoutTest) {
			
			//if in test mode, just return a random timeout so the timeout code
			//is hit in testing
			Random rn = new Random();
			// nextInt returns 0 to threadTimeout − 1 and throws if threadTimeout is not positive,
			// so test mode needs a positive threadTimeout.
			int randomThreadTimeout = rn.nextInt(threadTimeout);
			
			logger.info("!!!! Refresh cache test mode enabled, threadTimeout={} !!!!", randomThreadTimeout);
			
			return randomThreadTimeout;
		}
		
		return threadTimeout;
	}

	/**
	 * Calls a method to retrieve users from the AD domains, waits for the method to return within a specified time
	 * interval then it updates the domainUsers map, and then goes to sleep for another specified time interval.
	 */
	@Override	
	public void run() {

		while (true) {

			if (stopWorker) {
				logger.info("Stopping worker thread...");
				break;
			}

			refreshInProgress = true;

			refreshCache();

			if (stopWorker) {

				logger.info("Stopping worker thread...");
				refreshInProgress = false;
				break;

			}

			// refreshInProgress stays true across the back-to-back run, so triggers arriving now
			// queue instead of interrupting.
			if (newRefreshPending.getAndSet(false)) {
				logger.info("Another refresh run was queued; beginning new refresh immediately");
				continue;
			}

			refreshInProgress = false;

			// An interrupt here only ends the sleep early. The loop then stops if stopWorker is
			// set, or starts the next refresh.
			try {
				sleep(sleepInterval);
			} catch (InterruptedException e) {

				if (stopWorker) {
					logger.info("ActiveDirectoryRefresh.run() - refresh service shutting down.");
				} else {
					logger.info("ActiveDirectoryRefresh.run() - caught interrupt signalling new refresh should be run");
				}

			}

		}

		logger.info("Stopped worker thread.");

	}

	/**
	 * Trigger a new active directory refresh thread run.
	 * If no refresh is currently in progress, interrupt the worker thread's sleep.
	 * Otherwise, queue the next refresh run to occur directly after the current refresh completes.
	 */
	@Override
	public void triggerNewRefresh() {

		long now = System.currentTimeMillis();
		
		logger.debug("Processing refresh trigger request");
		
		//Accept new requests for refresh triggers at as frequent intervals as every 1/4 sleepInterval
		if ((now - lastRefreshTriggerTime) > ( sleepInterval / 4) ) {

			logger.debug("Accepted refresh trigger request");
			
			if (!refreshInProgress) {
				
				// The refresh loop runs on workerThread, so that is the thread whose sleep must be interrupted
				Thread worker = workerThread;
				(worker != null ? worker : this).interrupt();
				
			} else {
				
				// The worker reads and clears this with getAndSet after refreshCache returns, so
				// any number of triggers during one refresh cause one extra run.
				newRefreshPending.set(true);
			}

			lastRefreshTriggerTime = now;

		}

	}
	
	/**
	 * Method to actually populate the user cache
	 * 
	 */
	private void refreshCache() {
		
		ExecutorService execService = null;

		AdRefreshCacheResult adRefreshCacheResult = new AdRefreshCacheResult();

		long startTime = System.currentTimeMillis();

		logger.info("User cache refresh started");

		try {
			
			// Reload dynamic settings so that changes take effect without a service restart
			
			loadDynamicPolicySettings(true);
			
			ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();
			adam.loadDynamicPolicySettings(true);

			//Flush the miss cache each 4th iteration
			boolean resetMissCache = (refreshCount++ % 4) == 0;
			
			//Reset the access manager cache, subject to the resetMissCache flag
			adam.resetCache(resetMissCache);

			ActiveDirectoryTopologyManager adtm = ActiveDirectoryTopologyManager.getInstance();
			adtm.loadDynamicPolicySettings(true);
			
			adtm.updateDomainMaps();

			execService = Executors.newFixedThreadPool(userThreadPoolSize);

			AdDomainCallback cb = adService.getAdDomainCallback();

			List<String> domains = cb.getDomainNames();

			// Domains skipped below still count toward this total. Any skipped domain keeps the
			// successful count under it, so the run ends FAILED.
			adRefreshCacheResult.setTotalDomainCount(domains.size());

			logger.info("Found " + domains.size() + " domains to process...");

			ArrayList<Future<WorkerResult>> futures = new ArrayList<Future<WorkerResult>>();

			for (int i = 0; i < domains.size(); i++) {
				String domain = domains.get(i);
				AdDomain adDomain;
				try {
					adDomain = cb.getDomain(domain);
					if (adDomain == null) {
						logger.error("refreshCache, failed to load domain={}",domain);
						continue;
					} else if (CollectionUtils.isEmpty(adDomain.getServiceAccounts())) {
						logger.debug("refreshCache, ignoring domain={} not having any service accounts",domain);
						continue;
					}
				} catch (Exception e) {
					logger.error("refreshCache, exception caught processing domain={}, exception={}",domain,e.getMessage());
					continue;
				}

				// The first domain starts immediately, the others after a random delay
				boolean randomStartupDelay = (i != 0);
				UserUpdateWorker worker = new UserUpdateWorker(adDomain, randomStartupDelay );
				Future<WorkerResult> future = execService.submit(worker);
				futures.add(future);

			}

			int timeout = getUserCacheRefreshTimeout();

			Iterator<Future<WorkerResult>> futuresIter = futures.iterator();
			while (true) {
				boolean isComplete = true;
				ArrayList<Future<WorkerResult>> remainingFutures = new ArrayList<Future<WorkerResult>>();

				while (futuresIter.hasNext()) {
					Future<WorkerResult> f = futuresIter.next();

					if (f.isDone()) {

						WorkerResult result = f.get();
						if (result == null || !result.getResultStatus()) {
							logger.warn("User cache update failed for " + result.getDomain());
						} else {
							adRefreshCacheResult.addSuccessfulDomainCount(1);

							logger.info("Execution of user cache update has successfully completed for " + result.getDomain());
						}

						if (result != null) {
							adRefreshCacheResult.addExceptionCount(result.getExceptionCount());
						}

						continue;
					}

					if (f.isCancelled()) {

						logger.warn("User cache update cancelled!");

						continue;
					}

					// A worker still running after timeout + 30000 ms (e.g. 900000 + 30000 =
					// 930000 ms from refresh start) is no longer waited for. It is never counted
					// as successful, so the run ends FAILED, and the shutdownNow in finally
					// interrupts it.
					if (System.currentTimeMillis() - startTime > timeout + HALF_MINUTE_MILLIS) {
						String domainName = "[domain name not available]";

						logger.warn("The main cache refresh thread has been waiting for a result from user cache worker for "
								+ domainName
								+ " for over 15 minutes - continuing without waiting for this worker anymore");

						continue;
					}

					remainingFutures.add(f);
					isComplete = false;

				}

				// isComplete is true once no future is left to wait on. With an empty domain list
				// it is true at once, and 0 == 0 gives SUCCESS.
				if (isComplete) {
					
					//if the successful count is equal to the total count, we have a success
					if (adRefreshCacheResult.getSuccessfulDomainCount() == adRefreshCacheResult.getTotalDomainCount()) {
						if (adRefreshCacheResult.getExceptionCount() > 0){
							adRefreshCacheResult.setStatus(AdRefreshCacheResult.Status.PARTIAL);
						} else {
							adRefreshCacheResult.setStatus(AdRefreshCacheResult.Status.SUCCESS);
						}
					} else {
						adRefreshCacheResult.setStatus(AdRefreshCacheResult.Status.FAILED);
					}
					break;
				}

				//Thread.sleep blocks until either the time runs out or another thread interrupts this thread 
				Thread.sleep(1000);

				futuresIter = remainingFutures.iterator();
			}

		} catch (InterruptedException ie) {

			//The sleep call above is interrupted when this thread is shutdown
			//log a message to expose that and exit the method
			if (stopWorker) {
				logger.info("refreshCache() - refresh service shutting down.");
			} else {
				logger.error("refreshCache()", ie);
			}

			return;

		} catch (Exception ex) {

			logger.error("refreshCache()", ex);

			return;

		} finally {
			
			adRefreshCacheResult.setUserCount(domainUsers.values().stream().mapToInt(Map::size).sum());
			adRefreshCacheResult.setGroupCount(domainGroups.values().stream().mapToInt(Map::size).sum() + retrievedGroups.values().stream().mapToInt(Map::size).sum());
			adRefreshCacheResult.setTimeTakenMs(System.currentTimeMillis() - startTime);
			
			adService.getAdAlertCallback().reportRefreshCacheResult(adRefreshCacheResult);
						
			logger.info("advertiseRefreshCacheResult, {}", adRefreshCacheResult);
			
			// shutdownNow interrupts workers still running, including any abandoned by the timeout
			// above.
			if (execService != null)
				execService.shutdownNow();

		}

	}

	/**
	 * A class that implements Callable in order to interact with Java's thread pool utilities.
	 * This is created for every AD domain that needs its users data retrieved. 
	 * In its call() method it makes a call to a method that retrieves the users for an AD domain
	 * and updates the domainUsers data structure.
	 */
	
	private class UserUpdateWorker implements Callable<WorkerResult> {
		
		private boolean randomStartupDelay;

		private String domain;
		
		private AdDomain adDomain;

		private ConcurrentSkipListSet<Integer> seenGroupListHashesInRun = new ConcurrentSkipListSet<Integer>();
		
		private ConcurrentHashMap<Integer, List<String>> hashCodeToGroupGUIDsForDomainMap;
		
		private Map<String, AdGroup> retrievedGroupsForDomain;
		
		private Map<String, List<String>> userGroups;
		
		private boolean firstRunForDomain = false;
		
		private ExecutorService gfExecService;

		public UserUpdateWorker(AdDomain adDomain, boolean randomStartupDelay) {
			
			super();
			
			this.adDomain = adDomain;
			this.domain = adDomain.getNetbiosName();
			this.randomStartupDelay = randomStartupDelay;
			
			hashCodeToGroupGUIDsForDomainMap = hashCodeToGroupGUIDs.get(domain);
			if (hashCodeToGroupGUIDsForDomainMap == null) {

				// Concurrency level is set to the fetcher count because every fetcher of the
				// domain writes this map.
				hashCodeToGroupGUIDsForDomainMap = new ConcurrentHashMap	<Integer, List<String>>(
						DEFAULT_MAP_INIT_CAPACITY,
						DEFAULT_MAP_LOAD_FACTOR,
						numGroupFetchers);

				hashCodeToGroupGUIDs.putIfAbsent(domain, hashCodeToGroupGUIDsForDomainMap);
			}
			
			//Is this our first GUID hash cache population?
			firstRunForDomain = hashCodeToGroupGUIDsForDomainMap.isEmpty();

			// Runs on the refresh thread while workers are being built, so per-domain entries in
			// these shared HashMaps are created one at a time before any worker for that domain
			// runs.
			userGroups = groupsForUser.get(domain);
			if (userGroups == null) {
				
				userGroups = new HashMap<String, List<String>>();
				
				groupsForUser.putIfAbsent(domain, userGroups);
			}


			retrievedGroupsForDomain = retrievedGroups.get(domain);
			if (retrievedGroupsForDomain == null) {
				
				retrievedGroupsForDomain = new HashMap<String, AdGroup>();
				
				retrievedGroups.putIfAbsent(domain, retrievedGroupsForDomain);
			}


			Map<String, AdGroup> domainGroupsForDomain = domainGroups.get(domain);
			if (domainGroupsForDomain == null) {
				domainGroupsForDomain = new HashMap<String, AdGroup>();
				domainGroups.putIfAbsent(domain, domainGroupsForDomain);
			}

		}
			
		@Override
		public WorkerResult call() {
			
			if (randomStartupDelay) {
				try {
					//Random delay of 4 to 8 seconds in worker thread startup to help the LRU cache 
					//retrieve tokenGroups loosely in domain order.
					long startupDelay = HALF_RANDOM_WORKER_STARTUP_DELAY + (long) (HALF_RANDOM_WORKER_STARTUP_DELAY * Math.random()); 
					logger.debug("Delaying user cache worker thread startup for domain {} by {}ms to allow LRU cache population", domain, startupDelay);
					
					Thread.sleep(startupDelay);
						
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return new WorkerResult(domain);
				}
			}

			logger.info("Starting new user cache worker thread for " + domain);

			WorkerResult result;
			try {
				result = getCacheForDomain(adDomain);
				
				if(Boolean.FALSE.equals(result.getResultStatus())) {
					logger.error("Unable to get users for domain:" + domain);
				}
				
			} catch (Exception e) {
				
				//Some exception was built up the stack and we need to trap this and not let the 
				//worker thread die without reporting to the caller thread
				logger.error("Exception whilst populating user cache for domain {}: {}", domain, e.getMessage());
				logger.debug("Exception details:", e);
				
				// A fresh WorkerResult keeps its default FALSE status, so this is reported as a
				// failed domain with one exception.
				result = new WorkerResult(domain);
				result.addExceptionCount(1);
			}

			return result;
		}

		private WorkerResult getCacheForDomain(AdDomain adDomain) {
			String domainName = adDomain.getNetbiosName();
			
			
			WorkerResult workerResult = new WorkerResult(domainName);
			try {
				
				//Create a fresh queue for each domain worker
				ConcurrentLinkedQueue<UserAttributesWrapper> userQueue = new ConcurrentLinkedQueue<>();

				Date start = new Date();
				
				int numFetchers = numGroupFetchers;

				logger.info("Starting " + numFetchers + " group fetchers...");

				List<GroupFetcher> gfCallables = new ArrayList<GroupFetcher>();

				// A pool size below 1 makes newFixedThreadPool throw IllegalArgumentException. The
				// catch below turns that into a failed result, so numGroupFetchers needs to be at
				// least 1.
				gfExecService = Executors.newFixedThreadPool(numFetchers);

				// Fetchers start before the user query so they drain userQueue while
				// getDomainUsersNEW is still filling it.
				List<Future<GroupFetcherResult>> gfFutures = startGroupFetchers(userQueue, adDomain, seenGroupListHashesInRun, 
						hashCodeToGroupGUIDsForDomainMap, numFetchers, gfExecService, gfCallables);
				
				ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();

				//getDomainUsersNEW() is given userQueue; the GroupFetchers take users off the queue while this call runs
				AdDomainUsersResult adDomainUsersResult = adam.getDomainUsersNEW(domainName, userQueue);

				// Success is recorded once users are fetched. A later fetcher timeout only blocks
				// cache replacement and purging; it does not change this status.
				workerResult.setResultStatus(Boolean.TRUE);

				Map<String, AdUser> userMap = adDomainUsersResult.getUsers();

				boolean timedOut = false;
				int timeout = getUserCacheRefreshTimeout();
				long startTime = System.currentTimeMillis();

				if (numFetchers > 0) {
					//Wait for the GroupFetchers to drain the user queue
					
					while (true) {

						// An empty queue can still mean a fetcher is handling the last user it
						// polled. stopGroupFetchers waits for that.
						if (userQueue.isEmpty()) {
							break;
						}

						if (stopWorker) {
							logger.info("Cache refresh service is shutting down...");
							break;
						}

						// Only null or cancelled futures count as stopped here.
						int numFetchersAlive = numFetchers;
						for (Future<GroupFetcherResult> gf : gfFutures) {
							if (gf == null || gf.isCancelled()) {
								numFetchersAlive--;
							} 
						}

						if (numFetchersAlive == 0) {
							logger.warn("All group fetchers have stopped due to exceptions, aborting the user fetcher thread");

							break;
						}

						logger.debug("Waiting for group fetch userQueue to empty...");
						try {
							// The limit is measured from when the user query returned, not from
							// the last progress. With test mode it is random, e.g. threadTimeout
							// 900000 gives 0–899999 ms.
							if (System.currentTimeMillis() - startTime > timeout) {
								logger.warn("The user fetcher thread has been waiting for all users to be pulled off the queue for over 15 minutes - aborting the thread");

								timedOut = true;

								break;
							}

							Thread.sleep(1000);

						} catch (InterruptedException ie) {
							if (stopWorker) {
								logger.info("getCacheForDomain() - refresh service shutting down.");
							} else {
								logger.error("getCacheForDomain()", ie);
							}
						}
					}

					logger.info("Stopping the group fetchers...");
					GroupFetcherResult result = stopGroupFetchers(gfFutures, gfCallables, domain);

					// A fetcher that had to be abandoned counts as a timeout in stopGroupFetchers.
					// It marks this run as timed out even when the queue drained in time.
					timedOut = timedOut || (result.getTimeoutCount() > 0);

					// Shared caches are replaced only after a full run, or on the first run for a
					// domain, where partial data beats an empty cache. Otherwise the previous
					// run's users and groups stay.
					if (firstRunForDomain || ! timedOut) {
						
						//Copy our local user map
						domainUsers.put(domain, userMap);
						
						//Replace the domain groups, synchronized on the existing map for the domain
						synchronized (domainGroups.get(domain)) {
							domainGroups.put(domain, adDomainUsersResult.getDomainGroups());
						}
						
						accumulateResults(workerResult, result, domain);
						
					}

				} else {

					logger.info("No group fetchers started.");
				}


				//Purge the userQueue
				userQueue.clear();
				
				// Purging after a partial run would drop group lists of users this run never
				// reached. So it runs only when every fetcher finished and this is not the first
				// run.
				if (!firstRunForDomain && !timedOut) {
					
					//Purge cache entries of group lists that were not seen in this run
					purgeUnreferenced();
					
				}
				
				//Clean out the set of seen group lists for this run but retain cache
				seenGroupListHashesInRun.clear();


				// Sorting makes each fingerprint depend only on the set of GUIDs, so equal content
				// logs equal hashes across runs. A null GUID makes sorted() throw, and the domain
				// is reported failed.
				int usersHashCode = userMap.values().
						stream().
						map(u -> u.getGuid()).
						sorted().
						collect(Collectors.toList()).
						hashCode();

				int domainGroupsHashCode = adDomainUsersResult.getDomainGroups().values().
						stream().
						map(u -> u.getGuid()).
						sorted().
						collect(Collectors.toList()).
						hashCode();

				int retrievedGroupsHashCode = retrievedGroupsForDomain.values().
						stream().
						map(u -> u.getGuid()).
						sorted().
						collect(Collectors.toList()).
						hashCode();

				int tokenGroupsHashCode = hashCodeToGroupGUIDsForDomainMap.entrySet().
						stream().
						map(e -> e.getKey()).
						sorted().
						collect(Collectors.toList()).
						hashCode();

				logger.info("getDomainUsers domain={}, elapsed time={}ms, usrHash={}, dgrpHash={}, rgrpHash={}, tgHash={}",
						domain,
						(new Date().getTime() - start.getTime()),
						usersHashCode,
						domainGroupsHashCode,
						retrievedGroupsHashCode,
						tokenGroupsHashCode);				


			} catch (ServiceUnavailableException se) {

				logger.warn("ServiceUnavailableException is thrown when attempting to communicate with a directory or naming service since the server might be too busy to service the request");

				workerResult.setResultStatus(Boolean.FALSE);
				workerResult.addExceptionCount(1);

				return workerResult;
				
			} catch (Exception e) {

				if (stopWorker) {
					logger.info("getCacheForDomain() - refresh service shutting down.");
				} else {
					logger.warn("Cache refresh service for {} resulted with an error {}", domainName, e);

					logger.error("getCacheForDomain() - Unable to get active directory users for domain:" + domain);
				}

				workerResult.setResultStatus(Boolean.FALSE);
				workerResult.addExceptionCount(1);

				return workerResult;

			} finally {
				if (gfExecService != null) {
					gfExecService.shutdownNow();
				}
			}

			return workerResult;
		}
		
		/**
		 * Remove group list hashcode entries that were not seen in the current run
		 */
		private void purgeUnreferenced() {
			// ConcurrentHashMap iterators never throw ConcurrentModificationException and support
			// remove. Fetchers are already stopped here in any case.
			Set<Map.Entry<Integer, List<String>>> groupGUIDsEntrySet = hashCodeToGroupGUIDsForDomainMap.entrySet();
			if (groupGUIDsEntrySet != null) {

				Iterator<Map.Entry<Integer, List<String>>> iterator = groupGUIDsEntrySet.iterator(); 

				while (iterator.hasNext()) { 

					Map.Entry<Integer, List<String>> entry = iterator.next();  
					Integer hashCode = entry.getKey();

					if (! seenGroupListHashesInRun.contains(hashCode)) {

						logger.trace("purgeUnreferenced, detected hash: {}, groupList: {}, domain: {} was no longer found via GroupFetcher, removing from cache",
								hashCode,
								entry.getValue(),
								domain);

						iterator.remove(); 
					}

				}

			}
		}

		private void accumulateResults(WorkerResult workerResult, GroupFetcherResult result, String domain) {
			if (result != null) {
				if (workerResult != null) {
					workerResult.addExceptionCount(result.getExceptionCount());
				}

				
				// An empty fetcher result leaves the previous groups in place. Contents are
				// swapped inside the existing map object, so references already handed out by
				// getUserGroups and held by later workers stay current.
				if (!MapUtils.isEmpty(result.getGroupGuidToGroupMap())) {
					synchronized (retrievedGroupsForDomain) {
						retrievedGroupsForDomain.clear();
						retrievedGroupsForDomain.putAll(result.getGroupGuidToGroupMap());
					}
				}

				if (!MapUtils.isEmpty(result.getUserGroupsMap())) {
					
					synchronized (userGroups) {
						userGroups.clear();
						userGroups.putAll(result.getUserGroupsMap());
					}
				}
			}
		}
	}
	
	/**
	 * This single lock serialises fetcher start and stop across all domain workers. One domain's
	 * stop, up to 2 × TIME_TO_WAIT_FOR_WORKER per fetcher, holds up another domain's start.
	 */
	private ReentrantLock groupLock = new ReentrantLock();
	
	private List<Future<GroupFetcherResult>> startGroupFetchers(ConcurrentLinkedQueue<UserAttributesWrapper> userQueue, 
			AdDomain adDomain, 
			ConcurrentSkipListSet<Integer> seenGroupListHashesInRun,
			ConcurrentHashMap<Integer, List<String>> hashCodeToGroupGUIDsMap,
			int numFetchers,
			ExecutorService gfExecService,
			List<GroupFetcher> gfList) throws Exception {

		groupLock.lock();

		try {

			List<Future<GroupFetcherResult>> futures = new ArrayList<Future<GroupFetcherResult>>();

			String domainName = adDomain.getNetbiosName();

			for (int i = 0; i < numFetchers; i++) {

				String gfName = domainName + "-GroupFetcher-" + i;
				GroupFetcher groupFetcher = new GroupFetcher(gfName, userQueue, adDomain, seenGroupListHashesInRun, hashCodeToGroupGUIDsMap);

				gfList.add(groupFetcher);

				logger.debug("Starting " + gfName);

				// The flag is reset before submit so a fetcher object never starts already
				// stopped.
				groupFetcher.startThread();

				Future<GroupFetcherResult> future = gfExecService.submit(groupFetcher);

				futures.add(future);
			}

			return futures;
		}
		finally {
			groupLock.unlock();
		}
	}

	private GroupFetcherResult stopGroupFetchers(List<Future<GroupFetcherResult>> gfFutures, List<GroupFetcher> gfList, String domain) {
		GroupFetcherResult accumulatingResult = new GroupFetcherResult();

		groupLock.lock();
		try {

			// Every fetcher is flagged first so they wind down in parallel. The per-future waits
			// below then mostly find them finished.
			for (GroupFetcher callable : gfList) {
				logger.debug("Stopping " + callable.getName());
				callable.stopThread();
			}


			int i = 0;
			for (Future<GroupFetcherResult> gf : gfFutures) {
				boolean skipFutureResult = false;
				GroupFetcherResult result = null;

				try {

					try {
						//Wait TIME_TO_WAIT_FOR_WORKER millis for group fetcher thread to terminate
						result = gf.get(TIME_TO_WAIT_FOR_WORKER, TimeUnit.MILLISECONDS);
					} catch (TimeoutException te) {

						// gfList and gfFutures were filled in the same order by
						// startGroupFetchers, so index i names the fetcher behind gf.
						logger.warn("Group fetcher: {} is still alive following wait timeout. Will try to interrupt...", gfList.get(i).getName());

					}

					if (!gf.isDone() || result == null) {

						logger.warn("Interrupting {}, it still has not finished ...", gfList.get(i).getName());

						//We could not get a result in TIME_TO_WAIT_FOR_WORKER
						//so lets see if it will comply to an interrupt
						gf.cancel(true);

						//wait again for the result after the interrupt
						result = gf.get(TIME_TO_WAIT_FOR_WORKER, TimeUnit.MILLISECONDS);

						if (!gf.isDone() || result == null) {
							//still got no result so let it go
							logger.warn("Group fetcher: {} is still alive. Moving on...", gfList.get(i).getName());

							skipFutureResult = true;
						}

					}

				} catch (InterruptedException ie) {

					if (stopWorker) {
						logger.info("stopGroupFetchers() - refresh service shutting down.");
					} else {

						logger.error("stopGroupFetchers, fetcher: {} ", gfList.get(i).getName(), ie);

						skipFutureResult = true;
					}
				} catch (Exception e) {

					logger.error("stopGroupFetchers, fetcher: {} ", gfList.get(i).getName(), e);

					skipFutureResult = true;

				}

				if (skipFutureResult) {
					accumulatingResult.addTimeoutCount(1);
				} else {
					accumulatingResult.addExceptionCount(result.getExceptionCount());
					accumulatingResult.addTimeoutCount(result.getTimeoutCount());

					// The first fetcher's maps are adopted by reference, and later fetchers'
					// entries are merged into them. A later fetcher wins on a duplicate GUID or
					// login.
					if (accumulatingResult.getGroupGuidToGroupMap() == null) {

						accumulatingResult.setGroupGuidToGroupMap(result.getGroupGuidToGroupMap());
						accumulatingResult.setUserGroupsMap(result.getUserGroupsMap());

					} else {

						accumulatingResult.getGroupGuidToGroupMap().putAll(result.getGroupGuidToGroupMap());
						accumulatingResult.getUserGroupsMap().putAll(result.getUserGroupsMap());

					} 

				}

				i++;
			}
		}
		finally {
			groupLock.unlock();
		}

		return accumulatingResult;
	}


	/**
	 * Status defaults to FALSE, so a result built only in an error path reports failure.
	 */
	public class WorkerResult {

		private Boolean resultStatus = Boolean.FALSE;

		private String domain;

		private int exceptionCount;

		public WorkerResult(String domain) {
			this.domain = domain;
		}

		public Boolean getResultStatus() {
			return resultStatus;
		}

		public void setResultStatus(Boolean resultStatus) {
			this.resultStatus = resultStatus;
		}

		public String getDomain() {
			return domain;
		}

		public int getExceptionCount() {
			return exceptionCount;
		}

		public void setExceptionCount(int exceptionCount) {
			this.exceptionCount = exceptionCount;
		}

		public void addExceptionCount(int exceptionCount) {
			this.exceptionCount += exceptionCount;
		}


	}

	class GroupFetcher implements Callable<GroupFetcherResult> {

		private final ConcurrentLinkedQueue<UserAttributesWrapper> userQueue;

		private final AdDomain domain;

		private final String threadName;

		private ActiveDirectoryConnectionManager connMgr;

		private volatile boolean stopGroupFetcher = false;

		private int numFetched = 0;

		private int exceptionCount = 0;
		
		//Hashes of groups lists fetched in current run
		// shared with the primary worker
		// Hashes and sorted group lists are computed just after the group fetch per user.
		ConcurrentSkipListSet<Integer> seenGroupListHashesUserWorkerRun = new ConcurrentSkipListSet<Integer>();


		//Sorted group GUID lists keyed by their hash code, shared with the primary worker
		ConcurrentHashMap<Integer, List<String>> hashCodeToGroupGUIDsForDomainMap = new ConcurrentHashMap<Integer, List<String>>();


		/**
		 * Each fetcher owns this map, and only its thread writes it. stopGroupFetchers reads it
		 * after get returns.
		 */
		private Map<String, AdGroup> groupGuidToGroupMap = new HashMap<String, AdGroup>();

		private Map<String, List<String>> userGroups = new HashMap<String, List<String>>();

		private GroupFetcherResult result = new GroupFetcherResult();

		//Groups that entitled users are a member of
		private List<String> entitledGroups;

		public GroupFetcher(String threadName, 
				ConcurrentLinkedQueue<UserAttributesWrapper> queue, 
				AdDomain adDomain,
				ConcurrentSkipListSet<Integer> seenGroupListHashesInRun,
				ConcurrentHashMap<Integer, List<String>> hashCodeToGroupGUIDsMap
				) throws Exception {
			this.userQueue = queue;
			this.domain = adDomain;
			// The worker's shared set and map replace the field defaults. Every fetcher of a
			// domain writes to the same instances that the worker purges.
			this.seenGroupListHashesUserWorkerRun = seenGroupListHashesInRun;
			this.hashCodeToGroupGUIDsForDomainMap = hashCodeToGroupGUIDsMap;
			this.threadName = threadName;

			result.setTimeoutCount(0);
			result.setExceptionCount(0);
			// The result holds the fetcher's own maps by reference, so everything put into them
			// later is already in the returned result.
			result.setGroupGuidToGroupMap(groupGuidToGroupMap);
			result.setUserGroupsMap(userGroups);
		}

		@Override
		public GroupFetcherResult call() throws InterruptedException {

			Thread.currentThread().setName(threadName);

			logger.debug("Starting GroupFetcher thread - " + threadName);

			try {
				connMgr = ActiveDirectoryConnectionManager.getInstance(domain);
			} catch (Exception ex) {
				String domainName = domain.getNetbiosName();
				logger.error(threadName + " - Unable to open an ldap connection to " + domainName, ex);

				// On connection failure the result returns with zero timeouts, zero exceptions and
				// empty maps. It still counts as a normal, non-skipped result.
				return result;
			}

			int timeout = getUserCacheRefreshTimeout();
			long startTime = System.currentTimeMillis();

			while (true) {

				if (stopGroupFetcher) {
					logger.debug(threadName + " - Stopping GroupFetcher thread...");
					break;
				}


				UserAttributesWrapper attribWrapper = userQueue.poll();

				if (attribWrapper != null) {

					getGroupsForUser(attribWrapper);

				} else {
					try {
						// startTime is the fetcher's start, not its last poll. Once the budget has
						// passed, the first empty poll ends the fetcher and counts a timeout.
						if (System.currentTimeMillis() - startTime > timeout) {
							logger.warn("The group fetcher thread has been waiting for unprocessed users to be put on the queue for over 15 minutes - aborting the thread");

							result.addTimeoutCount(1);
							break;
						}

						Thread.sleep(1000);

					} catch (InterruptedException ie) {
						if (stopWorker) {
							logger.info("GroupFetcher.run() - refresh service shutting down.");
						} else {
							logger.error("GroupFetcher.run()", ie);
							// Rethrowing makes the future fail, and stopGroupFetchers counts that
							// fetcher as skipped. An interrupt during shutdown instead ends the
							// loop normally.
							connMgr.close();
							throw ie;
						}
						break;
					}
				}

			}

			connMgr.close();

			logger.debug(threadName + " - Stopped the GroupFetcher thread.  GroupFetcher thread fetched groups for " + numFetched
					+ " users");

			result.setExceptionCount(exceptionCount);

			return result;
		}

		void getGroupsForUser(UserAttributesWrapper attr) {
			try {

				// Retrieve Groups (and token groups)
				ActiveDirectoryAccessManager adam = (ActiveDirectoryAccessManager) adService.getAccessManager();
				
				Set<AdGroup> groups = null;
				
				try {

					// Entitled groups are fetched once per fetcher and reused for every user it
					// handles.
					if (entitledGroups == null) {
						entitledGroups = adam.getUserGroups(Boolean.FALSE, domain);
					}

					groups = adam.getGroupsForUserNEW(attr, connMgr, entitledGroups);

				} catch (CommunicationException ce) {

					logger.warn(threadName + "- error with the ldap connection.  Will try to get a new connection. Message: " + ce.getMessage());

					try {
						// Each failure kind gets one retry on a fresh connection. A second failure
						// of the same kind skips this user and counts one exception; any other
						// exception goes to the outer catch.
						connMgr.close();

						connMgr = ActiveDirectoryConnectionManager.getInstance(domain);

						if (entitledGroups == null) {
							entitledGroups = adam.getUserGroups(Boolean.FALSE, domain);
						}

						groups = adam.getGroupsForUserNEW(attr, connMgr, entitledGroups);

					} catch (CommunicationException ce1) {

						logger.error(threadName + "- still an error with the ldap connection.  Will skip this entry (" + attr.getLoginName() + "). Message: " + ce.getMessage());
						exceptionCount++;
						return;
					}
				} catch (ServiceUnavailableException se) {
					logger.warn(threadName + "- error with the ldap connection.  Will try to get a new connection. Message: " + se.getMessage());

					try {
						connMgr.close();

						connMgr = ActiveDirectoryConnectionManager.getInstance(domain);

						if (entitledGroups == null) {
							entitledGroups = adam.getUserGroups(Boolean.FALSE, domain);
						}

						groups = adam.getGroupsForUserNEW(attr, connMgr, entitledGroups);

					} catch (ServiceUnavailableException se1) {

						logger.error(threadName + "- still an error with the ldap connection.  Will skip this entry (" + attr.getLoginName() + "). Message: " + se1.getMessage());
						exceptionCount++;
						return;
					}
				}
										
				//Add new AD groups entries to cache
				for (AdGroup group : groups) {
					groupGuidToGroupMap.put(group.getGuid(), group);
				}
				
				// Sort and hash
				List<String> groupGUIDs = getSortedGroupGuidList(groups);
				int hashCode = groupGUIDs.hashCode();
				
				// Lookup group list for hashcode from cache to see if we've already got it
				List<String> cachedGroupGUIDList = hashCodeToGroupGUIDsForDomainMap.get(hashCode);
				if (cachedGroupGUIDList == null) {					
					logger.trace("getGroupsForUser, user: {}, mapping new hash code {} to group list: {}",
							attr.getLoginName(),
							hashCode,
							groupGUIDs);
					
					// If another fetcher wins the putIfAbsent race, this user keeps its own list
					// instead of the winner's.
					hashCodeToGroupGUIDsForDomainMap.putIfAbsent(hashCode, groupGUIDs);
					
					cachedGroupGUIDList = groupGUIDs;
				}
				
				//Add to current seen list (populating this and hashCodeToGroupGUIDsForDomainMap
				// will allow us to remove stale cached group lists retained from previous runs
				seenGroupListHashesUserWorkerRun.add(hashCode);
				
				
				// Users are keyed by lower-cased login, so logins that differ only in case share
				// one entry.
				String loginName = attr.getLoginName().toLowerCase();
				
				userGroups.put(loginName.toLowerCase(), cachedGroupGUIDList);
							
				attr = null; // Free up memory
				
				numFetched++;

			} catch (Exception e) {

				logger.error(threadName + " - Unable to get groups for user!", e);

				exceptionCount++;
			}
		}


		String getName() {
			return threadName;
		}

		void stopThread() {
			stopGroupFetcher = true;
		}

		void startThread() {
			stopGroupFetcher = false;
		}

		/**
		 * Natural sort gives one order for one set, e.g. {b, a} and {a, b} both become [a, b].
		 * Equal group sets therefore hash alike and share one cached list.
		 */
		List<String> getSortedGroupGuidList(Set<AdGroup> groupSet) {

			List<String> groupList = new ArrayList<String>(groupSet.size());

			groupList.addAll(groupSet
					.stream()
					.map(g -> g.getGuid())
					.collect(Collectors.toList()));

			//ensure same order is used when computing hash codes
			groupList.sort(null);

			return groupList;
		}

	}


	class GroupFetcherResult {
		int timeoutCount;

		int exceptionCount;

		Map<String, AdGroup> groupGuidToGroupMap;

		Map<String, List<String>> userGroupsMap;

		public int getTimeoutCount() {
			return timeoutCount;
		}

		public void setTimeoutCount(int errorCount) {
			this.timeoutCount = errorCount;
		}

		public void addTimeoutCount(int errorCount) {
			this.timeoutCount += errorCount;
		}

		public int getExceptionCount() {
			return exceptionCount;
		}

		public void setExceptionCount(int exceptionCount) {
			this.exceptionCount = exceptionCount;
		}

		public void addExceptionCount(int exceptionCount) {
			this.exceptionCount += exceptionCount;
		}

		public Map<String, AdGroup> getGroupGuidToGroupMap() {
			return groupGuidToGroupMap;
		}

		public void setGroupGuidToGroupMap(Map<String, AdGroup> groupGuidToGroupMap) {
			this.groupGuidToGroupMap = groupGuidToGroupMap;
		}

		public Map<String, List<String>> getUserGroupsMap() {
			return userGroupsMap;
		}

		public void setUserGroupsMap(Map<String, List<String>> userGroupsMap) {
			this.userGroupsMap = userGroupsMap;
		}
	}

	/**
	 * Stops the worker thread and waits up to TIME_TO_WAIT_FOR_WORKER for it to finish.
	 * Synchronized so that stop and start cannot interleave.
	 */
	@Override
	public synchronized void stopWorkerThread() {
		if ( workerThread != null ) {
			stopWorker = true;
			// The interrupt ends the sleep in run or in the refreshCache polling loop; join waits
			// a bounded time.
			workerThread.interrupt();
			try {
				workerThread.join(TIME_TO_WAIT_FOR_WORKER);
			} catch (Exception e) {
				//If wait is interrupted, we just stop waiting for the worker
				//and move along. 
			}
			//Don't null the workerThread object here if we are not sure it is stopped
		}
	}

	/**
	 * Starts the worker thread if it has not been created yet.
	 * Synchronized so that stop and start cannot interleave.
	 */
	@Override
	public synchronized void startWorkerThread() {
		// stopWorkerThread leaves workerThread set, so this starts a worker at most once per
		// instance.
		if (workerThread == null) {
			stopWorker = false;
			// The refresh loop runs on this new Thread wrapping this object, not on this Thread
			// subclass itself. That is why triggerNewRefresh and stopWorkerThread interrupt
			// workerThread.
			workerThread = new Thread(this);
			workerThread.start();
		}

	}

}
