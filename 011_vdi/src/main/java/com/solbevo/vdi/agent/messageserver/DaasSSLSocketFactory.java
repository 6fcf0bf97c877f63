/*
 * Supplies the agent's SSL setup with a trust manager that accepts a peer only when the thumbprint
 * of its first certificate matches an entry in the Node Manager property "Broker SSL Certificate
 * Thumbprint". The inherited socket factory gets the trust manager from createTrustManager and the
 * agent name from getAgentName. checkClientTrusted and checkServerTrusted both pass certs[0] to
 * verifyCertificate, which rereads the configured thumbprints on every check and throws
 * CertificateException unless one matches. Issuers and the rest of the chain play no part in the
 * decision.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import net.calvero.workspace.windowsagent.properties.WSProperties;

/** A version of agent SSL setup that trusts certificates by their configured thumbprints. */
public class DaasSSLSocketFactory extends AgentSSLSocketFactory {
    /** Use a common logger for consistency. */
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(DaasSSLSocketFactory.class);

    /**
     * Constructs an instance using a DaaS-specific trust manager.
     * @throws Exception
     */
    public DaasSSLSocketFactory() throws Exception
    {
        super();
    }

    /**
     * Creates an X509TrustManager checking certificate thumbprints.
     */
    @Override
    protected final X509TrustManager createTrustManager() {
        // A new trust manager is built on each call, but it keeps no thumbprints of its own, so
        // every instance checks against the configuration as read at check time.
        return new ThumbprintTrustManager();
    }

    /**
     * @return DaasAgent, the thumbprint used is specific to DaaS. (via
     * property "Node Manager\Broker SSL Certificate Thumbprint")
     */
    @Override
    protected final String getAgentName()
    {
        return "DaasAgent";
    }

    /**
     * Trust manager implementation checking certificate thumbprints.
     */
    final class ThumbprintTrustManager implements X509TrustManager {
        /** All instances share this empty array of issuers. */
        private final X509Certificate[] acceptedIssuers = new X509Certificate[0];

        /**
         * @param certs - client certificate chain.
         */
        @Override
        public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
        {
            // A null or empty chain is rejected before certs[0] is indexed, with
            // IllegalArgumentException rather than CertificateException.
            if (certs == null || certs.length == 0) {
                logger.error("checkClientTrusted called with empty certificate chain");
                throw new IllegalArgumentException("Missing certificate chain");
            }

            // Only the leaf certificate is matched; the rest of the chain and authType are not
            // examined.
            verifyCertificate(certs[0]);
        }

        /**
         * @param certs - server certificate chain.
         */
        @Override
        public final void checkServerTrusted(X509Certificate certs[], String authType) throws CertificateException
        {
            if (certs == null || certs.length == 0) {
                logger.error("checkServerTrusted called with empty certificate chain");
                throw new IllegalArgumentException("Missing certificate chain");
            }

            // Server certificates follow the same thumbprint rule as client certificates.
            verifyCertificate(certs[0]);
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            // No issuers are named as accepted, since trust rests on thumbprints alone.
            return this.acceptedIssuers;
        }

        /**
         * Returns null when the property is absent, which verifyCertificate treats like an empty
         * list. Otherwise it returns one Thumbprint per ';'-separated entry: "X;Y" gives two
         * entries, and "X;" gives one because String.split drops trailing empty strings.
         */
        private static List loadConfiguredThumbprints() {
            List list = new ArrayList();

            WSProperties props = new WSProperties("Node Manager", true);

            String thumbprintString = props.getProperty("Broker SSL Certificate Thumbprint", null);
            if (thumbprintString == null) {
                return null;
            }

            for (final String rawEntry: thumbprintString.split(";"))
                {
                    list.add( Thumbprint.fromString(rawEntry) );
                }

           return list;
        }

        private void verifyCertificate(X509Certificate cert) throws CertificateException {
            String subjectName = cert.getSubjectX500Principal().getName(X500Principal.CANONICAL);
            if (logger.isDebugEnabled())
                logger.debug("Received cert with subject " + subjectName);

            // The property is read afresh on each verification and not cached, so every handshake
            // sees the current setting.
            List thumbprintsToCheck = loadConfiguredThumbprints();
            if (thumbprintsToCheck == null || thumbprintsToCheck.isEmpty()) {
                logger.warn("Certificate thumbprint verification failed, no configured thumbprints. "
                                + "Presented identity: " + subjectName);
                throw new CertificateException("No known thumbprints: " + subjectName);
            }

            for (Iterator i = thumbprintsToCheck.iterator(); i.hasNext();)
            {
                Thumbprint tp= (Thumbprint) i.next();
                // Each configured entry carries its own algorithm, so the certificate is hashed
                // once per entry with that algorithm before the comparison, and entries may mix
                // algorithms.
                Thumbprint generatedTp = SslUtils.generateThumbprint(cert, tp.getAlgorithm());
                if (tp.equals(generatedTp))
                    {
                        if (logger.isTraceEnabled())
                            logger.trace("Certificate thumbprint verification succeeded for: " + subjectName);
                        // The first match accepts the certificate and the remaining entries are
                        // not checked.
                        return;
                    }
            }

            logger.warn("Certificate thumbprint verification failed, no matching thumbprint. Presented identity: "
                    + subjectName);
            // Reached only when no entry matched, and the handshake then fails with the subject
            // name in the message.
            throw new CertificateException("Unexpected certificate: " + subjectName);
        }
    }
}
