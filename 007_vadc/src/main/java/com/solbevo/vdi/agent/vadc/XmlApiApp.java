package com.solbevo.vdi.agent.vadc;

/**
 * An application the XML API offers: its id (appDn), its display name, how it is started and the
 * hash of its icon.
 */
public class XmlApiApp {
    public String appDn;
    public String appName;
    public String appExecutable;
    public String appArgs;
    public String appStartDir;
    public String appIconHash;

    public XmlApiApp(String appDn, String appName, String appExecutable, String appArgs) {
        this.appDn = appDn;
        this.appName = appName;
        this.appExecutable = appExecutable;
        this.appArgs = appArgs;
    }
}
