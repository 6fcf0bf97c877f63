package com.solbevo.vdi.agent.vadc;

import java.util.Map;

/**
 * A user's saved client settings: the global ones and those of the desktop, by setting name.
 * Either map may be null when the user never saved that kind.
 */
public class VadcUserSettings {
    public Map<String, String> globalSettings;
    public Map<String, String> desktopSettings;
}
