package com.solbevo.vdi.agent.common;

import com.solbevo.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.solbevo.vdi.logger.Logger;

/**
 * Only the first report waits initialNotificationDelay milliseconds. Every call, including the
 * first, then forwards to the owner.
 */
public class AsyncSessionNotifier implements AsyncSessionReportGenerator {

  private static Logger log = Logger.getLogger(AsyncSessionNotifier.class);
  private final AsyncNotificationSender owner;
  private final int initialNotificationDelay;
  /**
   * Volatile so a reset by one thread is seen by later callers. The check and reset are not
   * atomic, so two early callers may both sleep.
   */
  private volatile boolean first;

  /**
   * The sender interface, implemented by objects interested in performing asynchronous notification
   */
  public interface AsyncNotificationSender {
    /**
     * Send any pending notifications. ie. the current state
     *
     * @throws Exception
     */
    public void sendAsyncNotification() throws Exception;
  }

  public AsyncSessionNotifier(AsyncNotificationSender owner, int initialNotificationDelay) {
    this.owner = owner;
    this.first = true;
    this.initialNotificationDelay = initialNotificationDelay;
  }

  @Override
  public void generateReport() {
    if (first) {
      // No locking around the check and reset of first; a race between two threads here
      // is tolerated.
      first = false;
      if (initialNotificationDelay > 0) {
        if (log.isDebugEnabled()) {
          log.debug(
              "Async notifications starting with an initial delay of "
                  + initialNotificationDelay
                  + "ms");
        }
        try {
          Thread.sleep(initialNotificationDelay);
        } catch (InterruptedException e) {
          log.debug("Interrupted while sleeping for initial delay");
          // An interrupt skips the first notification. Because first is already false, later calls
          // send without any delay.
          return;
        }
      }
    }
    try {
      owner.sendAsyncNotification();
    } catch (Throwable t) {
      log.error("Failed to send asynchronous notification");
      if (log.isDebugEnabled()) {
        log.debug("Failed to send asynchronous notification", t);
      }
    }
  }
}
