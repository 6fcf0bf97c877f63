package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.Signature;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertificateManagerException;

import java.nio.file.Paths;

/**
 * Certificate manager for the SSL connections of a message bus client. Its certificates live in
 * a key store kept in the directory named by the system property {@value #DIRECTORY_PROPERTY}
 * (default "jms" under the user's home), with the active and pending certificates under the
 * given store names; every change is written back at once.
 */
public class SwiftMQCertificateManager extends FileBasedCertificateManager {

    private static final Logger log = Logger.getLogger(SwiftMQCertificateManager.class);

    public static final String DIRECTORY_PROPERTY = "solbevo.jms.certificates.dir";

    private final String directory;

    public SwiftMQCertificateManager(Thumbprint.Algorithm thumbprintAlgorithm, String storeName,
            String pendingStoreName, Signature.Algorithm signatureAlgorithm) {
        super(thumbprintAlgorithm, storeName, pendingStoreName, signatureAlgorithm);
        directory = System.getProperty(DIRECTORY_PROPERTY,
                Paths.get(System.getProperty("user.home"), "jms").toString());
        try {
            readFromDirectory(directory);
        } catch (CertificateManagerException e) {
            log.warn("Unable to load message bus certificates: {}", e.getMessage());
        }
    }

    @Override
    protected void changed() throws CertificateManagerException {
        writeToDirectory(directory);
    }
}
