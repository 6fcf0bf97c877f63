package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.taskframework.LocalTaskImpl;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.logger.Logger;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The local task behind MonitorSAMLCertificateTask. Every cycle it lets the SAML and admin SAML
 * signing certificate actions decide whether a certificate from the vault must become this
 * server's current one (or the current one be reset), applies that, and purges the invalid
 * certificates from the vault. It runs until cancelled.
 */
public class MonitorSamlCertificateWorker implements LocalTaskImpl {
    private static final Logger logger = Logger.getLogger(MonitorSamlCertificateWorker.class);
    private static final long CYCLE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final List<AbstractSigningCertificateTaskAction> actions =
            List.of(new SAMLSigningCertificateTaskAction(), new AdminSAMLSigningCertificateTaskAction());
    private final Object lock = new Object();
    private volatile boolean running = true;

    @Override
    public Map<String, String> initialize(Map<String, String> parameters) {
        return parameters;
    }

    @Override
    public void setTaskManager(TaskManager taskManager) {
    }

    @Override
    public void run() {
        while (running) {
            for (AbstractSigningCertificateTaskAction action : actions) {
                try {
                    apply(action);
                } catch (Exception e) {
                    logger.debug("SAML certificate check failed: {}", e.getMessage());
                }
            }
            synchronized (lock) {
                if (!running) {
                    break;
                }
                try {
                    lock.wait(CYCLE_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /** Applies the action the certificates call for, then purges the invalid ones. */
    static void apply(AbstractSigningCertificateTaskAction action) {
        Pair result = action.determineTaskAction();
        if (result != null) {
            switch ((AbstractSigningCertificateTaskAction.TaskAction) result.getLeft()) {
                case PROMOTE_AS_CURRENT:
                    action.promoteAsCurrent((X509Certificate) result.getRight());
                    break;
                case RESET_CURRENT:
                    action.resetCurrentCertificate();
                    break;
                default:
                    break;
            }
        }
        action.purgeInvalidCertificates();
    }

    @Override
    public void cancel() {
        requestFinish();
    }

    @Override
    public int getTaskLoad() {
        return 1;
    }

    @Override
    public void requestFinish() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
