/*
 * Eager singleton that reads the system variable enable.log4j.JAnsi and works out whether log4j
 * should skip JAnsi. Skipping stays on unless the variable is present and accepted by isYesOrTrue.
 * For example, an unset variable gives true and "true" gives false.
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.InitSysVars;
import com.solbevo.vdi.logger.util.LoggerSystemPropsHelper;

public class InitSysVarsImpl implements InitSysVars {
    public static final InitSysVarsImpl initSysVarsImpl = new InitSysVarsImpl();

    private InitSysVarsImpl() {
    }

    @Override
    public void initSysVars() {
        final String isEnableLog4JAnsi = LoggerSystemPropsHelper.getSysVariable("enable.log4j.JAnsi");

        // Internal system variable to disable log4j ANSI support if any
        final boolean isSkipJAnsiInLog4J = isEnableLog4JAnsi == null
                || !LoggerSystemPropsHelper.isYesOrTrue(isEnableLog4JAnsi);

        skipJAnsiInLog4J2(isSkipJAnsiInLog4J, true);
    }

    private void skipJAnsiInLog4J2(final boolean skipJAnsi, final boolean overwrite) {
    }

    public static InitSysVarsImpl getInstance() {
        return initSysVarsImpl;
    }
}
