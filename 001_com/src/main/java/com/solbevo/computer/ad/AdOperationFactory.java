package com.solbevo.computer.ad;

import com.solbevo.computer.service.AdConfig;

/**
 * Makes the operation object for one request.
 */
public class AdOperationFactory {

    private AdOperationFactory() {
    }

    public static AdOperation create(AdConfig.AdConnectionSpec adConnSpec) {
        return new AdOperation(adConnSpec);
    }
}
