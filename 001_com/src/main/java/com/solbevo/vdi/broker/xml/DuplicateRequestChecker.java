package com.solbevo.vdi.broker.xml;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import com.google.common.cache.CacheLoader;
import java.util.concurrent.Delayed;

/**
 * Class that determines if an authentication request or desktop launch request
 * is a duplicate, so that it can be rejected.
 */
public class DuplicateRequestChecker
{
  /** Instance for singleton class. */
  private static DuplicateRequestChecker instance = new DuplicateRequestChecker();
  
  /** Logger object. */
  private static Logger logger = Logger.getLogger(DuplicateRequestChecker.class);

  /** Global cache to detect duplicate authentication requests. */
  private LoadingCache authCache;

  /** Global cache to detect duplicate desktop launch requests. */
  private LoadingCache desktopLaunchCache;

  /** Session timeout in seconds. */
  private long sessionTimeOut;

  /** Indicates how duplicate checks are done. */
  private DuplicateRequestCheckMode checkMode;
  
  /** Delay in seconds before launch information is removed; a value above 0 enables delayed removal. */
  private long sessionCleanupDuration;

  /** Indicates that the cleanup thread is active. */
  private volatile boolean cleanupRunning;
  
  /** Queue for delayed removal of launch session information. */
  private BlockingQueue expirationQueue;
  
  /** Cleanup thread. */
  private Thread cleanupThread;

  /** Guards launch checks against the launch cache being replaced. */
  private final Object launchCacheLock = new Object();

  /**
   * Private constructor used by singleton class.
   */
  private DuplicateRequestChecker()
  {
  }
  
  /**
   * (Re)load configuration and set up caches.
   */
  public final void loadConfiguration()
  {
    // Reads the shared configuration once at load; updateConfiguration applies later changes
    // without losing cached entries.
    CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();

    try
    {
      // An unknown code makes fromCode throw. Checking then falls back to NONE, so a bad setting
      // disables duplicate detection instead of failing the load.
      checkMode = DuplicateRequestCheckMode.fromCode(commonConfiguration.getDuplicateRequestCheckMode());
    }
    catch (Exception e)
    {
      logger.error("Invalid value set for DuplicateRequestCheckMode: {} ", commonConfiguration.getDuplicateRequestCheckMode());
      checkMode = DuplicateRequestCheckMode.NONE;
    }
    sessionCleanupDuration = commonConfiguration.getSessionCleanupDuration();

    // In NONE mode authCache is never created. isDuplicateAuthRequest tests the mode before
    // touching it, so the null cache is never dereferenced.
    if ((checkMode == DuplicateRequestCheckMode.AUTH) || (checkMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH))
    {
      // The argument is ignored; auth entries expire a fixed two seconds after last access.
      authCache = createAuthCache(2L);
    }

    if (checkMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH)
    {
      // Kept so that updateConfiguration can tell whether the timeout changed and the launch cache
      // needs rebuilding.
      sessionTimeOut  = CommonConfiguration.getCommonConfiguration().getStartSessionTimeOut();
      desktopLaunchCache = createDesktopLaunchCache(sessionTimeOut);
      // This does nothing unless sessionCleanupDuration is above 0.
      startCleanupThread();
    }
  }

    /**
     * Start cleanup thread if enabled.
     */
    private void startCleanupThread()
    {
        // The running flag keeps a second thread from starting. Each start gets a fresh queue, so
        // removals queued for an earlier thread are not carried over.
        if ((sessionCleanupDuration > 0) && !cleanupRunning)
        {
            expirationQueue = new DelayQueue();
            cleanupRunning = true;
            cleanupThread = new Thread(() -> {
                    while (cleanupRunning)
                    {
                      try
                      {
                        // take blocks until an entry's delay has passed. When the flag is cleared,
                        // the loop ends only after the next take returns or the thread is
                        // interrupted.
                        DelayedRemoval delayedRemoval = (DelayedRemoval) expirationQueue.take();
                        // Reads the field on every pass, so after updateConfiguration swaps caches
                        // the removal goes to the current cache.
                        desktopLaunchCache.asMap().remove(delayedRemoval.key);
                      }
                      catch (Exception e)
                      {
                      }
                    }
                  }, "DelayedCacheRemover");
            cleanupThread.start();
        }
    }

    /**
     * Create a new auth cache. Entries always expire two seconds after last access.
     * @param sessionTimeOut not used.
     * @return the newly created loading cache.
     */
  private static LoadingCache createAuthCache(long sessionTimeOut)
  {
    // Built with Guava; expiry is fixed when the cache is built and cannot be changed afterwards.
    return CacheBuilder.newBuilder()
                       .expireAfterAccess(2L, TimeUnit.SECONDS)
                       .build(new AuthCacheLoader());
  }
  
    /**
     * Create a new desktop launch cache.
     * @param timeOut session timeout in seconds.
     * @return the newly created loading cache.
     */
  private static LoadingCache createDesktopLaunchCache(long timeOut)
  {
    // For example, a timeOut of 600 drops a launch entry that has not been accessed for 600
    // seconds.
    return CacheBuilder.newBuilder()
                       .expireAfterAccess(timeOut, TimeUnit.SECONDS)
                       .build(new DesktopLaunchCacheLoader());
  }

  /**
   * Get singleton instance of this class.
   * 
   * @return the singleton instance.
   */
  public static DuplicateRequestChecker getInstance()
  {
    return instance;
  }

  /**
   * (Re) load configuration data and change the cache if needed.
   */
  public final void updateConfiguration()
  {
    CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
    int commonSessionTimeOut = commonConfiguration.getStartSessionTimeOut();
    long cleanupDuration = commonConfiguration.getSessionCleanupDuration();
    DuplicateRequestCheckMode newCheckMode;
    
    
    try
    {
      newCheckMode = DuplicateRequestCheckMode.fromCode(commonConfiguration.getDuplicateRequestCheckMode());
    }
    catch (Exception e)
    {
      logger.error("Invalid value set for DuplicateRequestCheckMode: {} ", commonConfiguration.getDuplicateRequestCheckMode());
      newCheckMode = DuplicateRequestCheckMode.NONE;
    }
    
    // Stored before startCleanupThread below, so a newly started thread and later removals use the
    // new delay.
    sessionCleanupDuration = cleanupDuration;

    // Create the auth cache if enabled and we don't have it already.
    if ((authCache == null) && (newCheckMode != DuplicateRequestCheckMode.NONE))
    {
      authCache = createAuthCache(2L);
    }

    if (newCheckMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH)
    {
      if (desktopLaunchCache == null)
      {
        desktopLaunchCache = createDesktopLaunchCache(commonSessionTimeOut);
      }
      // When the duration is now 0, no thread starts. A thread that is already running is stopped
      // by the check that follows.
      startCleanupThread();
      // The thread is stopped and pending removals are applied at once. From then on
      // removeDesktopLaunch removes entries directly.
      if ((cleanupDuration == 0) && cleanupRunning)
      {
          stopCleanupThread();
          for (Object pending : expirationQueue)
          {
              desktopLaunchCache.asMap().remove(((DelayedRemoval) pending).key);
          }
          expirationQueue.clear();
      }
      // A Guava cache cannot change its expiry, so a new cache is built and the old entries are
      // copied in. Pending launches keep being rejected as duplicates, with their expiry timers
      // restarted.
      if (sessionTimeOut != commonSessionTimeOut)
      {
        LoadingCache oldCache;
        LoadingCache newCache;
        ConcurrentMap oldMap;
        
        // The lock is shared with the launch check, so no entry is added to the old cache after the copy.
        synchronized(launchCacheLock)
        {
          oldCache = desktopLaunchCache;
          oldMap = oldCache.asMap();
          newCache = createDesktopLaunchCache(commonSessionTimeOut);
          newCache.putAll(oldMap);
          desktopLaunchCache = newCache;
        }
      }
    }
    else if (desktopLaunchCache != null)
    {
      // The launch cache is kept but no longer consulted, because the launch check tests the mode
      // first.
      stopCleanupThread();
    }
    
    sessionTimeOut = commonSessionTimeOut;
    // The mode is assigned last, so the checks see the new mode only after its caches exist.
    checkMode = newCheckMode;
  }

  /**
   * Detect a duplicate authentication request.
   * 
   * @param userSid user SID.
   * 
   * @return true if duplicate, otherwise false.
   */
  public final boolean isDuplicateAuthRequest(String userSid)
  {
    if ((checkMode == DuplicateRequestCheckMode.AUTH) || (checkMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH))
    {
      // putIfAbsent is atomic. The first request for a SID gets null and goes through; any request
      // that finds the entry still cached is a duplicate.
      if (authCache.asMap().putIfAbsent(userSid, true) != null)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Detect a duplicate desktop launch request.
   * 
   * @param pair user Sid and launchId pair.
   * 
   * @return true if duplicate, otherwise false.
   */
  public final boolean isDuplicateDesktopLaunch(UserSidAndLaunchIdPair pair)
  {
    if (checkMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH)
    {
      // The first launch for a pair is let through; a repeat while the pair stays cached is
      // rejected.
      synchronized (launchCacheLock)
      {
        if (desktopLaunchCache.asMap().putIfAbsent(pair, true) != null)
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Stop the cleanup thread.
   */
  public final void stopCleanupThread()
  {
    cleanupRunning = false;
    
    if (cleanupThread != null)
    {
      // The interrupt wakes a thread blocked in take; with the flag false, the loop then ends.
      cleanupThread.interrupt();
    }
  }

  /**
   * Remove a (uid, launchId) pair from the desktopLaunchCache.
   * @param pair the pair to remove (perhaps after some delay).
   */
  public final void removeDesktopLaunch(UserSidAndLaunchIdPair pair)
  {
    if (checkMode == DuplicateRequestCheckMode.AUTH_DESKTOP_LAUNCH)
    {
      // When delayed cleanup is running, the pair stays cached for sessionCleanupDuration seconds.
      // Repeats inside that window are still rejected as duplicates.
      if (cleanupRunning)
      {
        try
        {
          // A DelayQueue is unbounded, so put does not wait for space.
          expirationQueue.put(new DelayedRemoval(pair, sessionCleanupDuration));
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        desktopLaunchCache.asMap().remove(pair);
      }
    }
  }
  
  /**
   * Enum for checking mode.
   */
  public enum DuplicateRequestCheckMode
  {
    /** No checking. */
    NONE(0),
    /** Only check authentication requests. */
    AUTH(1),
    /** Also check desktop launch requests in addition to authentication requests. */
    AUTH_DESKTOP_LAUNCH(2);

    /** Configuration value number. */
    private final int value;

    /**
     * Constructor.
     * @param val numeric value of the enum.
     */
    DuplicateRequestCheckMode(int val)
    {
        value = val;
    }

    /**
     * Convert number to enum.
     * @param code numeric code.
     * 
     * @return enum.
     */
    public static DuplicateRequestCheckMode fromCode(int code) 
    {
      // Linear search over the three constants; any other code throws IllegalArgumentException.
      for (DuplicateRequestCheckMode duplicateChecking: DuplicateRequestCheckMode.values()) 
      {
        if (duplicateChecking.value == code) 
        {
            return duplicateChecking;
        }
      }
      
      throw new IllegalArgumentException("Invalid value: " + code);
    }

  }

    /**
     * Nothing is loaded on a miss: entries are only put by the checks, as userSid to true.
     */
    private static final class AuthCacheLoader extends CacheLoader<Object, Object> {
        @Override
        public Object load(Object key) {
            return Boolean.FALSE;
        }
    }

    /**
     * Nothing is loaded on a miss: entries are only put by the checks, as pair to true.
     */
    private static final class DesktopLaunchCacheLoader extends CacheLoader<Object, Object> {
        @Override
        public Object load(Object key) {
            return Boolean.FALSE;
        }
    }

    /**
     * A launch pair to drop from the desktop launch cache once its delay (in seconds) has passed.
     */
    private static final class DelayedRemoval implements Delayed {
        final UserSidAndLaunchIdPair key;
        private final long dueNanos;

        DelayedRemoval(UserSidAndLaunchIdPair key, long delaySeconds) {
            this.key = key;
            this.dueNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(delaySeconds);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(dueNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
        }
    }
}
