/*
 * Ties the shared signing-certificate rollover logic to the registered admin SAML signing handler:
 * "adminsaml.sig" is the vault alias read and promoted from, while "adminsaml.enc" is used only
 * when purging invalid certificates.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.sharedcredman.CertificateHandlerRegistry;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlSigningCertHandler;

/**
 * Signing certificate task action for the admin SAML signing certificate
 */
public class AdminSAMLSigningCertificateTaskAction extends AbstractSigningCertificateTaskAction {
    public AdminSAMLSigningCertificateTaskAction() {
        super((AbstractCertificateHandler) CertificateHandlerRegistry.getInstance()
              .getHandler(AdminSamlSigningCertHandler.class), "adminsaml.sig", "adminsaml.enc");
   }
}
