/*
 * Signs tokens like the common handler but also writes the signing certificate's serial number
 * into the header.
 */
package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.sso.service.JwtHandler;

import io.jsonwebtoken.JwtBuilder;

public class AppVolumesManagerJWTHandler extends CommonJwtHandler implements JwtHandler {
    public static final String SERIAL_NUM = "serial num";

    public AppVolumesManagerJWTHandler(String brokerId, CommonJwtConfig appManagerJwtConfig) {
        super(brokerId, appManagerJwtConfig);
    }

    @Override
    protected void setCertificateSerialNumber(JwtBuilder builder) throws KeyPairNativeStorageException {
        // The serial is written as a decimal string; the base class calls this only when non-empty
        // header parameters are supplied.
        builder.setHeaderParam(SERIAL_NUM,
                String.valueOf(keyPairService.getPublicCertificate().getSerialNumber()));
    }
}
