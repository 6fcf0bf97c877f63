/*
 * Adds application-specific setters to ModifiableSession: the application, window maximizing,
 * remotable content, request parameters and app history.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.RemoteApplication;

import java.util.List;
import java.util.Map;

public interface ModifiableApplicationSession extends ModifiableSession {

    void setApplication(RemoteApplication application);

    void setMaximized(boolean maximized);

    void setRemotableContent(boolean remotableContent);

    void setParams(Map<String, List<String>> params);

    void setAppHistory(List<String> appInstanceMap);

}
