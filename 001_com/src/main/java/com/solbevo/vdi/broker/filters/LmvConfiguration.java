package com.solbevo.vdi.broker.filters;

/**
 * Process-wide singleton. Both flags are false until a setter is called.
 */
public class LmvConfiguration {
    private static final LmvConfiguration INSTANCE = new LmvConfiguration();
    private boolean commonEnabled = false;
    private boolean serverEnabled = false;

    public static LmvConfiguration getLmvConfiguration(){
        return INSTANCE;
    }

    private LmvConfiguration() {

    }

    public boolean isCommonEnabled() {
        return commonEnabled;
    }
    public boolean isServerEnabled() {
        return serverEnabled;
    }

    public void setCommonEnabled(final boolean commonEnabled) {
        this.commonEnabled = commonEnabled;
    }

    public void setServerEnabled(final boolean serverEnabled) {
        this.serverEnabled = serverEnabled;
    }
}
