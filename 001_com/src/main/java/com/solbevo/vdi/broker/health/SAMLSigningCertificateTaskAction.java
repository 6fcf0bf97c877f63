/*
 * A signing-certificate task action that passes the registry's SAML signing handler and the names
 * "saml.sig" and "saml.enc" to the base class.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.sharedcredman.CertificateHandlerRegistry;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlSigningCertHandler;

public class SAMLSigningCertificateTaskAction extends AbstractSigningCertificateTaskAction {


    public SAMLSigningCertificateTaskAction() {
        super((AbstractCertificateHandler) CertificateHandlerRegistry.getInstance()
                .getHandler(SamlSigningCertHandler.class), "saml.sig", "saml.enc");
    }

}
