package com.solbevo.vdi.broker.filters;

import lombok.SneakyThrows;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult.LicenseType;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Singleton holding the license key and its cached check result. The checking methods are
 * synchronized; getLicenseData is not.
 */
public class LicenseConfiguration {
    private String licenseKey = null;
    private LicenseCheckResult licenseCheckResult = null;
    private static final LicenseConfiguration INSTANCE = new LicenseConfiguration();
    private static final Logger log = Logger.getLogger(LicenseConfiguration.class);
    private static final EventLogger eventLogger = new EventLogger();
    /**
     * Countdown marker so that at most one expiry event is sent per remaining-day value. 0 means
     * unset; it is reset above 120 days and on a new key.
     */
    private static int lastWarnedDays = 0;

    private LicenseConfiguration() {

    }

    public LicenseCheckResult getLicenseData() {
        return licenseCheckResult;
    }

    @SneakyThrows
    public synchronized LicenseCheckResult getLicenseDataWithExpiredCheck() throws WinAuthException {
        if (licenseCheckResult != null && licenseCheckResult.getResultCode()==LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS) {
            Date expirationDate = licenseCheckResult.getExpirationDate();

            // Only a previously successful result is rechecked on expiry.
            if (expirationDate != null && expirationDate.before(new Date())) {
                // license has expired so recheck the license to update information in the licenseCheckResult object
                licenseCheckResult = WinAuthLicenseUtils.checkLicense(licenseKey);
            }
        }

        // setLicenseKey must have run first, or licenseCheckResult is null here.
        if(licenseCheckResult.getExpirationDate()!=null && licenseCheckResult.getLicenseType() != LicenseType.CLOUD_SUBSCRIPTION){
            final long now = Instant.now().toEpochMilli();
            final long diffInMillis = licenseCheckResult.getExpirationDate().getTime() - now;
            // Truncated toward zero. Once expired the value is 0 or negative, and no event is
            // sent.
            final int leftDays = (int) (TimeUnit.DAYS.convert(diffInMillis,TimeUnit.MILLISECONDS));
            if(leftDays > 120) {
                lastWarnedDays = 0;
            } else {
                if(lastWarnedDays == 0) {
                    // For example, at 100 days the event is sent and the marker drops to 99.
                    // Further calls that day send nothing, and at 99 days the next event fires.
                    lastWarnedDays = leftDays;
                }
                if(lastWarnedDays == leftDays)
                {
                    if ( leftDays > 30 &&  leftDays <= 120) {
                        // Days left before the final 30-day grace window, for example 45 days
                        // gives 15.
                        int value = leftDays - 30;
                        log.debug("Horizon license will expire in {} days. Please renew your license to avoid interruptions.", value);
                        Event event = eventLogger.create(EventType.BROKER_TERM_LICENSE_EXPIRY);
                        event.put(EventAttribute.PROP_TERM_LICENSE_EXPIRY_DAYS, value);
                        eventLogger.send(event);
                        lastWarnedDays--;
                    }
                    if (leftDays <= 30 && leftDays > 0) {
                        log.debug("Horizon license has expired and you are working with grace period. Please renew your license to avoid interruptions.");
                        Event event = eventLogger.create(EventType.BROKER_TERM_LICENSE_GRACE_PERIOD);
                        eventLogger.send(event);
                        lastWarnedDays--;
                    }
                }
            }
        }

        return licenseCheckResult;

    }

    @SneakyThrows
    public synchronized void setLicenseKey(final String newLicenseKey) {
        licenseKey = newLicenseKey;
        lastWarnedDays = 0;
        licenseCheckResult = WinAuthLicenseUtils.checkLicense(licenseKey);
    }

    public static LicenseConfiguration getLicenseConfiguration(){
        return INSTANCE;
    }

}
