package com.solbevo.vdi.logger.config;

/**
 * The Interface InitSysVars.
 */
public interface InitSysVars {

    /** The Constant SYS_VAR_SKIP_JANSI. */
    public static final String SYS_VAR_SKIP_JANSI = "log4j.skipJansi";

    /** The Constant SYS_VAR_ENABLE_JANSI. */
    public static final String SYS_VAR_ENABLE_JANSI = "enable.log4j.JAnsi";

    /**
     * Inits the sys vars.
     */
    void initSysVars();
}
