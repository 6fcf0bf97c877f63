package com.solbevo.computer.ad;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.jaldetro.directory.service.AdServiceFactory;
import com.solbevo.computer.common.profiling.ProfileEntry;
import com.solbevo.computer.common.profiling.Profileable;
import com.solbevo.computer.common.util.Util;
import com.solbevo.computer.ldap.LdapConnection;
import com.solbevo.computer.ldap.LdapException;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstract class for code that can be retried.
 *
 * This class can be used to avoid rewriting retry logic in multiple places.
 * RetryTask allows you to separate task execution from retry logic and
 * exception handling. It follows the template pattern; subclasses should
 * ideally not override the {@link RetryableTask#call()} method.
 *
 * @param <T>
 *            return type of task.
 */
abstract class RetryableTask<T> implements Profileable {

    /**
     * The service is looked up once per class load and is used only to report join accounts that
     * failed with permission errors.
     */
    private static final Logger logger = LogManager.getLogger();
    private static final AdService adService = AdServiceFactory.getInstance().getAdService();

    private final AdOperation adOp;
    protected final int maxAttempts;
    protected final int retryStepSec;

    /**
     * Return task name. This string will be used for logging only.
     *
     * @return task name
     */
    abstract String getTaskName();

    /**
     * Derived classes will implement the retriable code here.
     *
     * @param ldapConnection
     *            connection to use for this task.
     * @return return result (or Void)
     */
    abstract T compute(final LdapConnection ldapConnection) throws LdapException;

    /**
     * Override this function to perform custom exception handling.
     *
     * @param e
     *            the exception that was thrown.
     * @param retryAllowed
     *            true if the attempt will be retried, false otherwise.
     * @throws LdapException
     *             any exceptions that need to be thrown should be specified
     *             here
     */
    abstract void handleException(final LdapException e, final boolean retryAllowed)
            throws LdapException;

    /**
     * Constructor to hold onto the requesting object.
     *
     * @param adOperation
     *            Object which holds on state required for running this task
     */
    RetryableTask(final AdOperation adOperation) {
        this.adOp = adOperation;
        // Read once per task instance. A value below 1 means no attempt runs, and call throws
        // IllegalStateException at once.
        maxAttempts = GlobalPropertyCache.getInstance()
                .getValue("ad.operation.retries",
                        GlobalPropertyConstants
                                .DEFAULT_AD_OPERATION_RETRIES_VALUE)
                .intValue();

        // Passed with the attempt number to Util.waitBetweenRetries, which decides the actual
        // delay.
        retryStepSec = GlobalPropertyCache.getInstance()
                .getValue("ad.operation.retry.interval.secs",
                        GlobalPropertyConstants
                                .DEFAULT_AD_OPERATION_RETRY_INTERVAL_SECS_VALUE)
                .intValue();
    }

    /**
     * Returns a {@link ProfileEntry} which is already marked as running, i.e.
     * the task is running. In case profiling is disabled, it returns null.
     * The entry is meant to be ended with {@link #profileEnd(ProfileEntry)}
     * in the same run of this task.
     *
     * @return the running Profile Entry.
     */
    protected ProfileEntry profileRun() {
        // Stays null while profiling is disabled, and profileEnd accepts null, so callers need no
        // check of their own.
        ProfileEntry pe = null;
        if (ProfileEntry.isEnabled()) {
            pe = getProfileEntry();
            pe.goRun();
        }
        return pe;
    }

    /**
     * End the given profile entry and log its profile.
     *
     * @param pe
     *            the profile entry which was run, if is null it just returns.
     */
    protected void profileEnd(ProfileEntry pe) {
        // The null check is needed because profiling may have been off when profileRun ran.
        if (ProfileEntry.isEnabled() && pe != null) {
            pe.end();
            // The supplier means the profile string is built only if debug logging is on.
            logger.debug(() -> pe.getProfile());
        }
    }

    /**
     * Invoke compute's run method inside a loop if required. If an exception is
     * thrown, another iteration is performed, else the result of compute is
     * returned.
     *
     * @return what is returned by compute's run method.
     * @throws LdapException
     *             any exception thrown by compute's run method would be thrown
     *             from call, unless overridden and handled in handleException
     */
    T call() throws LdapException {
        // Attempts count from 1. With maxAttempts=3, attempts 1, 2 and 3 run, and only failures of
        // 1 and 2 may be retried.
        int attempt = 1;
        boolean continueRetrying = true;
        // Join accounts that hit permission errors; retrying stops once all of them have failed.
        Set<String> accountsWithPermissionErrors = new HashSet<>();
        while (attempt <= maxAttempts) {
            try {
                // Each attempt starts the entry running. A failed attempt never reaches
                // profileEnd; the entry is ended only if handleException rethrows.
                ProfileEntry pe = profileRun();
                T t;
                // The connection is closed after every attempt, success or failure, so any discard
                // mark set inside is already in place when it closes.
                try (LdapConnection connection = adOp.getLdapConnection()) {
                    try {
                        t = compute(connection);
                        // Close the connection if no write operations were performed
                        if (!connection.hasPerformedCudOperation()) {
                            connection.markForDiscard();
                        }
                    } catch (LdapException ex) {
                        // The mark is set before the rethrow so it is present when the
                        // try-with-resources closes the connection.
                        if (ex.shouldDiscardConnection()) {
                            connection.markForDiscard();
                        }
                        if (ex.isPermissionError()) {
                            // The set lives across attempts, so the same account failing twice
                            // counts once.
                            adService.getLocationOptimizer().updateDomainJoinAccountStatus(
                                    connection.getDomainSuffix(), connection.getDomainAccount(),
                                    false, ex);
                            accountsWithPermissionErrors.add(connection.getDomainAccount().getKey());
                            // Example: with 2 join accounts, failures from two different accounts
                            // set this after the second of them, even if maxAttempts is 5. It is
                            // never reset, so retryAllowed stays false from then on. The loop
                            // continues only if handleException returns normally.
                            if (accountsWithPermissionErrors.size() >= connection
                                    .getNumJoinAccounts()) {
                                continueRetrying = false;
                            }
                        }
                        // Rethrown so the outer catch does the attempt bookkeeping and the wait.
                        throw ex;
                    }
                }
                // Reached only on success. The result is returned from inside the loop.
                profileEnd(pe);
                return t;
            } catch (LdapException e) {
                // Either rethrows, which ends call, or waits and lets the next attempt run.
                handleException(e, attempt, continueRetrying);
                attempt++;
            }
        }
        // reached only when no attempt succeeded and handleException did not rethrow
        throw new IllegalStateException();
    }

    /**
     * Log the particular exception to be handled.
     *
     * @param e
     *            exception to be handled.
     * @param attempt
     *            the attempt that resulted in this exception.
     * @throws LdapException
     */
    protected void handleException(final LdapException e, final int attempt,
            boolean continueRetrying) throws LdapException {
        // Example: with maxAttempts=3, attempts 1 and 2 may retry and attempt 3 may not. A false
        // continueRetrying overrides both.
        boolean retryAllowed = continueRetrying && attempt < maxAttempts;
        logger.warn("{} attempt={} retryAllowed={}: {}", getTaskName(), attempt,
                retryAllowed, e.getMessage());
        logger.debug("Exception details:", e);
        try {
            // Throwing here ends call with that exception. Returning normally means another
            // attempt follows, or IllegalStateException after the last one.
            handleException(e, retryAllowed);
        } catch (LdapException e1) {
            // On giving up, the task's own entry records the failing attempt number as RETRY_COUNT
            // and is ended.
            if (ProfileEntry.isEnabled() && getProfileEntry() != null) {
                getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, "" + attempt);
                getProfileEntry().end();
            }
            throw e1;
        }
        // This also runs after the last attempt if the subclass swallowed its exception, so the
        // wait comes before the IllegalStateException.
        Util.waitBetweenRetries(attempt, retryStepSec);
    }
}
