/*
 * Handles an application launch message by filling the launch hooks of ProcessorLaunchConnection:
 * the error code, the user message prefix and the name of the launch id element. doLaunch reads
 * the optional maximized, multi-session and params elements and passes them to
 * desktopsHandler.launchApplication between the start and end of launch timing. It then counts a
 * new-connection or reuse metric and stores the returned map under "applicationConnection" in
 * servletRequestAttributes. Subclasses keep recordLaunchMetrics and the signing rule but may
 * replace the launch steps.
 */
package com.solbevo.vdi.broker.xml;

import lombok.SneakyThrows;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.ApplicationLaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Process an application connection request.
 */
public class ProcessorApplicationConnection extends ProcessorLaunchConnection
{
  /** Logger object. */
  @SuppressWarnings("unused")
  private static Logger logger = Logger.getLogger(ProcessorApplicationConnection.class);

  /**
   * {@inheritDoc}
   */
  @Override
  protected ErrorCode getLaunchError()
  {
    return ErrorCode.APPLICATION_LAUNCH_ERROR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getUserMsgIdPrefix()
  {
    return "thinapp.app";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getLaunchIdName()
  {
    // The launch id is read from the element with this name, which subclasses change.
    return "application-id";
  }

  /**
   * No timing profiler is used for this message.
   */
  @Override
  protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @SneakyThrows
  @Override
  protected void doLaunch()
  {
    // The profiler is passed into launchApplication and ended last, so the timing covers the whole
    // launch. @SneakyThrows lets checked exceptions leave this method undeclared.
    ApplicationLaunchTimingProfiler applicationLaunchTimingProfiler = new ApplicationLaunchTimingProfiler();
    startLaunchTiming(applicationLaunchTimingProfiler);
    checkClientRestriction();
    
    PAEContext paeContext = PAEContext.getContext(request);
    rejectDuplicateRequest(paeContext);

    SamlLdapConfiguration samlConfig = SamlUtil.getSamlConfiguration();
    boolean maximized = false;
    Element maximizedElement = messageElement.element("maximized");
    
    // Boolean.parseBoolean gives true only for "true" in any case, so "yes", "1" or empty text
    // leave the flag false, as does a missing element.
    if (maximizedElement != null)
    {
      maximized = Boolean.parseBoolean(maximizedElement.getTextTrim());
    }
    boolean multiSessionSupported = false;
    Element multiSessionElement = messageElement.element("multi-session");
    
    if (multiSessionElement != null)
    {
        multiSessionSupported = Boolean.parseBoolean(multiSessionElement.getTextTrim());
    }

    // RDS license data is parsed only when Workspace ONE is enabled and the SAML authentication is
    // dynamic.
    if (samlConfig.isWorkspaceOneEnabled() && paeContext.isSamlAuthDynamic())
    {
      parseRdsLicense();
    }

    setThumbprintSupport();

    Map<String, Object> applicationConnection = null;
    HashMap<String, List<String>> params = null;
    Element paramsElement = messageElement.element("params");
    
    // params stays null when there is no params element or it has no param children. A param with
    // a blank name is skipped. One with no values element maps to an empty list. A repeated name
    // replaces the earlier list. Example: name "a" with values "x" and "y" gives {"a": ["x",
    // "y"]}.
    if (paramsElement != null)
    {
      List<Element> paramElements = paramsElement.elements("param");
      if (paramElements != null && !paramElements.isEmpty())
      {
        params = new HashMap<>();
        for (Element paramElement : paramElements)
        {
          String paramName = paramElement.elementText("name");
          if (StringUtils.isBlank(paramName))
            continue;
          List<String> values = new LinkedList<>();
          Element valuesElement = paramElement.element("values");
          if (valuesElement != null)
          {
            @SuppressWarnings("unchecked")
            List<Element> valueElements = valuesElement.elements("value");
            if (valueElements != null)
            {
              for (Element value : valueElements)
              {
                values.add(value.getText());
              }
            }
          }
          params.put(paramName, values);
        }
      }
    }
    // Forever-session support is decided from the client "Type" in clientInfo and must be set
    // before the launch call.
    paeContext.setSupportsForeverSession(supportsForeverSession((String)clientInfo.get("Type")));
    request.setAttribute("clientRequestProtocol", protocolInfo);
    applicationConnection = desktopsHandler.launchApplication(launchId, clientInfo, params, maximized, 
                                                              applicationLaunchTimingProfiler, multiSessionSupported, getPreWarm(), machineName);
    // Metrics are chosen from the returned map, so this must follow the launch.
    recordLaunchMetrics(applicationConnection, 
                        "newConnection", "reuseConnection");
    servletRequestAttributes.put("applicationConnection", applicationConnection);
    endLaunchTiming(applicationLaunchTimingProfiler);
  }

  /**
   * Set performance metrics depending on whether a new session will be created or an existing session is used.
   * @param applicationConnection connection to application.
   * @param newMetric metric when new session created.
   * @param reuseMetric metric when existing session used.
   */
  protected static void recordLaunchMetrics(Map<String, Object> applicationConnection, String newMetric, String reuseMetric)
  {
    // A new session counts both the server protocol and newMetric. A reused session counts only
    // reuseMetric.
    if (isNewConnectionNeeded(applicationConnection))
    {
        CEIP.getApplicationSessionProtocolPerf().incrementCount((String)applicationConnection.get("serverProtocol"));
        CEIP.getApplicationLaunchPerf().incrementCount(newMetric);
    }
    else
    {
        CEIP.getApplicationLaunchPerf().incrementCount(reuseMetric);
    }
  }

  /**
   * Return true if a new connection is needed for the launch.
   * @param  applicationConnection map describing the session.
   *
   * @return true if a new connection is needed, otherwise false.
   */
  private static boolean isNewConnectionNeeded(Map<String, Object> applicationConnection)
  {
    // Defaults to true, so a missing value or a non-Boolean one such as the string "false" counts
    // as a new connection.
    Boolean newConnectionNeeded = Boolean.TRUE;
    Object newConnectionNeededObj = applicationConnection.get("newConnectionNeeded");
    
    if (newConnectionNeededObj instanceof Boolean)
    {
        newConnectionNeeded = (Boolean)newConnectionNeededObj;
    }

    return newConnectionNeeded;
  }

  /**
   * Signing validation fails only when the request is explicitly marked as not having a valid signature.
   * {@inheritDoc}
   */
  @Override
  protected final boolean isSigningValidationFailed(HttpServletRequest request) 
  {
    // isFalse is true only for Boolean.FALSE, so an absent attribute (null) does not fail
    // validation.
    return BooleanUtils.isFalse((Boolean) request.getAttribute("hasValidSignature"));
  }
}
