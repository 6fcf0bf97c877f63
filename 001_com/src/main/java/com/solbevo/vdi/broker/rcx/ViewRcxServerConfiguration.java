/*
 * Supplies RCX server settings by reading host and port from ServerConfiguration and the SSL
 * context from RcxSslContextFactory on every call, so nothing is cached here. A single instance is
 * created lazily behind a synchronized getInstance.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.rcx.security.RcxSslContextFactory;
import com.solbevo.vdi.rcx.api.RcxServerConfiguration;

import javax.net.ssl.SSLContext;

public class ViewRcxServerConfiguration implements RcxServerConfiguration {
    private static ViewRcxServerConfiguration instance;

    public static synchronized ViewRcxServerConfiguration getInstance() {
        if (instance == null) {
            instance = new ViewRcxServerConfiguration();
        }

        return instance;
    }

    private ViewRcxServerConfiguration() {
    }

    @Override
    public String getHost() {
        return ServerConfiguration.getServerConfiguration().getRcxServerHost();
    }

    @Override
    public int getPort() {
        return ServerConfiguration.getServerConfiguration().getRcxServerPort();
    }

    @Override
    public SSLContext getSSLContext() {
        return RcxSslContextFactory.getInstance().getServerSslContext();
    }

    @Override
    public int getMaxThreads() {
        // The value comes from the "rcx-max-threads" setting with a default of 100 and is raised
        // to a floor of 20, so 5 gives 20 and 150 stays 150.
        int maxThreads = CommonConfiguration.getCommonConfiguration().getIntNvp("rcx-max-threads", 100);

        // Make the maximum count to be at least 20
        return Math.max(maxThreads, 20);
    }
}
