package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.commonutils.SslUtils;

/**
 * Certificate manager of a DaaS agent: as {@link SwiftMQCertificateManager}, with the stores
 * "DaasAgent" and "PendingDaasAgent".
 */
public class DaasSwiftMQCertificateManager extends SwiftMQCertificateManager {

    public DaasSwiftMQCertificateManager() {
        super(SslUtils.getPreferredThumbprintAlgorithm(), "DaasAgent", "PendingDaasAgent",
                SslUtils.getCertificateSignatureAlgorithm());
    }
}
