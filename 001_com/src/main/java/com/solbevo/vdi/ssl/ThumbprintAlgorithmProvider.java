package com.solbevo.vdi.ssl;

import com.solbevo.vdi.commonutils.Thumbprint;

import java.util.Collection;
import java.util.Map;

/**
 * The thumbprint algorithms the broker offers clients for the framework channel certificate, and
 * the choice of the strongest one both sides support.
 */
public final class ThumbprintAlgorithmProvider {

    /**
     * The algorithms, weakest first; each is named in client requests and agent replies by its
     * digest name in lower case ("sha-256").
     */
    public enum SupportedBrokerAlgorithms {
        SHA_1(Thumbprint.Algorithm.SHA_1),
        SHA_256(Thumbprint.Algorithm.SHA_256),
        SHA_384(Thumbprint.Algorithm.SHA_384),
        SHA_512(Thumbprint.Algorithm.SHA_512);

        private final Thumbprint.Algorithm thumbprintAlgorithm;

        SupportedBrokerAlgorithms(Thumbprint.Algorithm thumbprintAlgorithm) {
            this.thumbprintAlgorithm = thumbprintAlgorithm;
        }

        /**
         * @return the name of the algorithm in the protocol, e.g. "sha-256"
         */
        public String Algorithm() {
            return thumbprintAlgorithm.digest.toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * @param name the protocol name, the digest name or the constant name, ignoring case
         * @return the algorithm, or null when the name is none of them
         */
        public static SupportedBrokerAlgorithms getAlgo(String name) {
            Thumbprint.Algorithm algorithm = Thumbprint.Algorithm.fromName(name);
            if (algorithm == null) {
                return null;
            }
            for (SupportedBrokerAlgorithms a : values()) {
                if (a.thumbprintAlgorithm == algorithm) {
                    return a;
                }
            }
            return null;
        }
    }

    private ThumbprintAlgorithmProvider() {
    }

    /**
     * Picks the strongest algorithm for which the agent supplied a thumbprint and which the client
     * supports.
     *
     * @param agentThumbprints thumbprints by protocol algorithm name
     * @param clientAlgorithms protocol names of the algorithms the client supports; null or empty
     *                         for a client that named none, which is offered SHA-1 only
     * @throws IncompatibleAlgorithmException when they share none
     */
    public static SupportedBrokerAlgorithms getStrongestTPAlgorithm(Map agentThumbprints,
            Collection clientAlgorithms) {
        SupportedBrokerAlgorithms[] all = SupportedBrokerAlgorithms.values();
        for (int i = all.length - 1; i >= 0; i--) {
            SupportedBrokerAlgorithms a = all[i];
            boolean clientHas = (clientAlgorithms == null || clientAlgorithms.isEmpty())
                    ? a == SupportedBrokerAlgorithms.SHA_1 : clientAlgorithms.contains(a.Algorithm());
            if (clientHas && agentThumbprints != null && agentThumbprints.get(a.Algorithm()) != null) {
                return a;
            }
        }
        throw new IncompatibleAlgorithmException("No thumbprint algorithm supported by both client "
                + clientAlgorithms + " and agent " + (agentThumbprints != null ? agentThumbprints.keySet() : null));
    }
}
