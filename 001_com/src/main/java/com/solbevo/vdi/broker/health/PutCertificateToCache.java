/*
 * Runs a background thread that, once a minute, asks CBMonitor for the broker names and reads each
 * broker's certificate through an SGMonitor. It builds validation results and health data, using
 * the configured expiry-warning value, and stores them in that broker's CertificateCache. start
 * sets the running flag and launches the thread. stop clears the flag and interrupts the thread.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.SGMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.CertificateValidationResults;
import com.solbevo.vdi.servercommon.certificate.CertificateCache;
import com.solbevo.vdi.servercommon.certificate.CertificateHealth;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class PutCertificateToCache implements Runnable {
	private static final Logger logger = Logger.getLogger(PutCertificateToCache.class);
	private static PutCertificateToCache instance = new PutCertificateToCache();
	private volatile boolean running = false;
	/**
	 * Set by start. stop dereferences it, so start must have run before stop.
	 */
	private static Thread thread;

// Methods
	public static void start() {
		instance.running = true;
		thread = new Thread(instance);
		thread.start();
	}

	@Override
	public void run() {
		while (running) {
			List<String> brokerNames = CBMonitor.getBrokerNames();
			for (String brokerName : brokerNames) {
				SGMonitor sgMonitor = new SGMonitor(brokerName);
				X509Certificate cert = null;
				try {
					cert = sgMonitor.getX509Certificate();
				} catch (CertificateException ce) {
					// A broker whose certificate can't be read is skipped until the next pass.
					continue;
				}
				if (cert != null) {
					// The chain passed on holds only this one certificate.
					X509Certificate[] certChainList = new X509Certificate[] { cert };

					CertificateValidationResults certValidationResults = new CertificateValidationResults(certChainList, brokerName,
							sgMonitor.isGeneratedByKeyVault(), sgMonitor.getValidationResult(), sgMonitor.getCertInvalidReasons().toString(),
							sgMonitor.getChainInvalidReasons(), sgMonitor.getCertErrorBits(), sgMonitor.getCertInfoBits(),
							sgMonitor.getChainErrorBits(), sgMonitor.getChainInfoBits(), sgMonitor.getChainPolicyCode(),
							sgMonitor.isSelfSigned(), sgMonitor.getStrongCryptoValidationError());
					// Read again for each certificate, so a changed warning setting is picked up
					// on the next pass.
					int expireWarning = CommonConfiguration.getCommonConfiguration().getCertExpireWarning();
					CertificateHealth certHealth = new CertificateHealth(certValidationResults, expireWarning);

					try {
						CertificateCache.getInstance(brokerName).putCertificate(cert, certHealth);
					} catch (CertificateException e) {
						logger.warn("Cannot cache certificate for {}: {}", new Object[] { brokerName, e.getMessage() });
					}
				}
			}
			try {
				// stop's interrupt ends this sleep early, and the loop then sees running is false.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void stop() {
		instance.running = false;
		thread.interrupt();
	}

}
