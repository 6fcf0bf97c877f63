package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.ssl.CertMatchingTrustManager;
import com.solbevo.vdi.ssl.ThumbprintManager;

/**
 * Certificate matching trust manager backed by the default {@link ThumbprintManager}.
 */
public class SQLServerTrustManager extends CertMatchingTrustManager {

    /**
     * The public no-argument constructor lets the driver create this class from trustManagerClass.
     */
    public SQLServerTrustManager() {
        super(ThumbprintManager.getDefault());
    }
}
