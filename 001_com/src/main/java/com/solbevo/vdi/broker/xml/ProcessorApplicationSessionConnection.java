/*
 * Handles an application launch that names an existing application session through the
 * "application-session-id" element. doLaunch reads the disconnect-all-sessions and pre-launch
 * flags and calls the launchApplication overload that takes them. It records the sessionConnection
 * or reuseSessionConnection metric. Unlike the parent, it does not reject duplicate requests,
 * parse RDS license data or read params.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.timingprofiler.broker.ApplicationLaunchTimingProfiler;

import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

import org.dom4j.Element;

/**
 * ApplicationSessionConnection request processing. This is a subclass of ApplicationConnection that identifies
 * the launch by application session id.
 */
public class ProcessorApplicationSessionConnection extends ProcessorApplicationConnection
{
  /**
   * {@inheritDoc}
   */
  @Override
  protected String getLaunchIdName()
  {
    return "application-session-id";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void doLaunch()
  {
    ApplicationLaunchTimingProfiler applicationSessionTimingProfiler = new ApplicationLaunchTimingProfiler(); 
    startLaunchTiming(applicationSessionTimingProfiler);
    checkClientRestriction();

    boolean disconnectAllSessions = false;
    Element disconnectAllSessionsElement = messageElement.element("disconnect-all-sessions");
    
    if (disconnectAllSessionsElement != null)
    {
      // Only the text "true", in any case, sets the flag. A missing element leaves it false, and
      // the same holds for pre-launch.
      disconnectAllSessions = Boolean.parseBoolean(disconnectAllSessionsElement.getTextTrim());
    }
    boolean preLaunch = false;
    Element preLaunchElement = messageElement.element("pre-launch");
    
    if (preLaunchElement != null) 
    {
        preLaunch = Boolean.parseBoolean(preLaunchElement.getTextTrim());
    }

    setThumbprintSupport();
    request.setAttribute("clientRequestProtocol", protocolInfo);
    PAEContext paeContext = PAEContext.getContext(request);
    // Set before the launch call, as in the parent, from the client "Type".
    paeContext.setSupportsForeverSession(supportsForeverSession((String)clientInfo.get("Type")));
    Map<String, Object> applicationConnection = desktopsHandler.launchApplication(launchId, clientInfo, disconnectAllSessions, preLaunch, 
                                                                                  applicationSessionTimingProfiler);
    recordLaunchMetrics(applicationConnection, "sessionConnection", 
                                                 "reuseSessionConnection");
    servletRequestAttributes.put("applicationConnection", applicationConnection);
    endLaunchTiming(applicationSessionTimingProfiler);
  }
}
