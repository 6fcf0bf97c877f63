/*
 * Keeps a per-URL cache of certificate revocation lists for the CA certificates of the JVM's
 * default trust store, refreshed on one daemon scheduler thread. runTask creates the executor and
 * schedules prefetch. Each round reads the trusted certificates, collects the HTTP distribution
 * point URLs, and downloads and parses each CRL into a concurrent map that getCrl reads from any
 * thread. The outcome of each round sets the shared CrlPrefetchServiceStatus to RUNNING or ERROR.
 * cancelTask shuts the executor down and sets STOPPED. Start and stop are synchronized on the
 * singleton, so the executor and future fields change under one lock.
 */
package com.solbevo.vdi.common.crl;

import com.solbevo.vdi.logger.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Fetches ahead of time the certificate revocation lists named in the CRL distribution points
 * (HTTP URLs) of the trusted CA certificates, so revocation checks need not wait for them. A round
 * runs a minute after start and then every four hours; the CRLs are kept by URL until the next
 * round replaces them.
 */
public class CrlPrefetchTask {

    private static final Logger log = Logger.getLogger(CrlPrefetchTask.class);
    /**
     * Eager singleton; the private constructor keeps it the only instance, so every caller shares
     * one cache and one schedule.
     */
    private static final CrlPrefetchTask instance = new CrlPrefetchTask();
    private static final long INITIAL_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final long INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4);
    /**
     * Applied separately to connecting and to reading, so one fetch can take about 60 s before it
     * fails.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Written by the scheduler thread and read by callers of getCrl. Entries are only put or
     * replaced, never removed, so a URL that fails or is no longer listed keeps its last CRL.
     */
    private final Map<String, X509CRL> crls = new ConcurrentHashMap<>();
    /**
     * Guarded by the instance lock through the synchronized runTask and cancelTask; null while
     * stopped.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> round;

    private CrlPrefetchTask() {
    }

    public static CrlPrefetchTask getInstance() {
        return instance;
    }

    /**
     * Starts the prefetch rounds unless they already run.
     *
     * @return true if the task runs
     */
    public synchronized boolean runTask() {
        // A future that is not done means rounds are still scheduled, so no second executor or
        // thread is made. Once the future is done, a fresh executor and schedule are created
        // below.
        if (round != null && !round.isDone()) {
            return true;
        }
        try {
            // Daemon thread, so a pending round does not keep the JVM from exiting.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CrlPrefetchTask");
                t.setDaemon(true);
                return t;
            });
            // Fixed delay: the first round starts 1 minute after this call, and each later round
            // starts 4 hours after the previous one ended, so a slow round pushes the next ones
            // back.
            round = executor.scheduleWithFixedDelay(this::prefetch, INITIAL_DELAY_MILLIS, INTERVAL_MILLIS,
                    TimeUnit.MILLISECONDS);
            // Set before any round has run; the first round overwrites it with its own outcome.
            CrlPrefetchServiceStatus.setCrlServiceStatus(CrlPrefetchServiceStatus.RUNNING);
            log.debug("Started CrlPrefetchTask");
            return true;
        } catch (RuntimeException e) {
            log.error("Error starting CRL prefetch task: {}", e.getMessage());
            log.debug("Error starting CRL prefetch task: ", e);
            return false;
        }
    }

    /**
     * Stops the prefetch rounds.
     */
    public synchronized void cancelTask() {
        if (executor != null) {
            // shutdownNow interrupts a round in progress; CRLs already stored stay in the map and
            // remain readable through getCrl.
            executor.shutdownNow();
            executor = null;
            round = null;
            CrlPrefetchServiceStatus.setCrlServiceStatus(CrlPrefetchServiceStatus.STOPPED);
            log.debug("Stopped CrlPrefetchTask");
        }
    }

    /**
     * @return the CRL last fetched from the URL, or null
     */
    public X509CRL getCrl(String url) {
        // Null until a fetch from this exact URL has succeeded. The CRL may be one interval plus
        // one round old; its nextUpdate is not checked here.
        return crls.get(url);
    }

    private void prefetch() {
        // One failed URL makes the whole round ERROR even if the others succeed; a round with no
        // URLs ends as RUNNING.
        boolean allFetched = true;
        for (String url : distributionPoints(trustedCertificates())) {
            try {
                // The entry is replaced only on success, so a failed fetch keeps the previous CRL
                // for that URL.
                crls.put(url, fetch(url));
                log.trace("Fetched CRL {}", url);
            } catch (Exception e) {
                allFetched = false;
                log.warn("Could not fetch CRL {}: {}", url, e.getMessage());
                log.debug("Could not fetch CRL " + url, e);
            }
        }
        CrlPrefetchServiceStatus.setCrlServiceStatus(allFetched ? CrlPrefetchServiceStatus.RUNNING
                : CrlPrefetchServiceStatus.ERROR);
    }

    private static List<X509Certificate> trustedCertificates() {
        try {
            // Initialising with a null KeyStore makes the JSSE factory use the JVM's default trust
            // store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager x) {
                    // Only the first X509TrustManager is used; its accepted issuers are the CA
                    // certificates whose distribution points are read.
                    return List.of(x.getAcceptedIssuers());
                }
            }
        } catch (Exception e) {
            log.warn("Could not read the trusted CA certificates: {}", e.getMessage());
        }
        // On failure, or with no X509 trust manager, the round sees no URLs and ends as RUNNING.
        return Collections.emptyList();
    }

    /**
     * @return the HTTP URLs of the certificates' CRL distribution points
     */
    static List<String> distributionPoints(List<X509Certificate> certificates) {
        List<String> urls = new ArrayList<>();
        for (X509Certificate cert : certificates) {
            // The JDK returns the extension value wrapped in a DER OCTET STRING, hence the
            // unwrapping before it is parsed as CRLDistPoint.
            byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (ext == null) {
                continue;
            }
            try {
                CRLDistPoint points = CRLDistPoint.getInstance(
                        ASN1Primitive.fromByteArray(DEROctetString.getInstance(ext).getOctets()));
                for (DistributionPoint dp : points.getDistributionPoints()) {
                    DistributionPointName name = dp.getDistributionPoint();
                    // Points given only as a name relative to the CRL issuer, or with no
                    // distribution point name at all, are skipped.
                    if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                        continue;
                    }
                    for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                        String url = gn.getTagNo() == GeneralName.uniformResourceIdentifier ? gn.getName().toString() : null;
                        // The "http" prefix also admits https; LDAP and other schemes are dropped.
                        // The contains check removes duplicates across certificates, so a CRL
                        // shared by several CAs is fetched once per round.
                        if (url != null && url.startsWith("http") && !urls.contains(url)) {
                            urls.add(url);
                        }
                    }
                }
            } catch (Exception e) {
                // URLs already added from this certificate before the parse error stay in the
                // list; the remaining certificates are still read.
                log.debug("Unreadable CRL distribution points in " + cert.getSubjectX500Principal(), e);
            }
        }
        return urls;
    }

    private static X509CRL fetch(String url) throws Exception {
        // The cast holds because distributionPoints only passes http and https URLs.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MILLIS);
        c.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = c.getInputStream()) {
            // The X.509 factory's generateCRL yields an X509CRL, so the cast matches what it
            // parses.
            CRL crl = CertificateFactory.getInstance("X.509").generateCRL(in);
            return (X509CRL) crl;
        } finally {
            // Runs after the stream is closed, and also when reading or parsing throws.
            c.disconnect();
        }
    }
}
