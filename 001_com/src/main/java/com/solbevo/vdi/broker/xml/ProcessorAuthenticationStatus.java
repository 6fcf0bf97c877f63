/*
 * Reports whether the SSO session is locked and how many seconds remain before it locks, as
 * servlet request attributes. Any exception, including one from creating the handler, yields
 * AUTHENTICATION_STATUS_ERROR.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Processor for AuthenticationStatus messages.
 */
public class ProcessorAuthenticationStatus extends AbstractProcessor implements XmlPreAuthMessageProcessor
{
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
  @Override
  protected final void processRequest2(HttpServletRequest request)
  {
    try
    {
      DesktopsHandler desktopsHandler = createDesktopsHandler(request);
      long timeToIdle = desktopsHandler.getTimeToIdle();

      // Data to send back.
      servletRequestAttributes.put("ssoLocked", desktopsHandler.isLocked());

      // Milliseconds become whole seconds rounded up, e.g. 1500 gives (1500+999)/1000 = 2 and 1000
      // gives 1. Zero or negative values are passed unchanged.
      if (timeToIdle > 0)
      {
        // convert to seconds, rounding up.
        timeToIdle = (timeToIdle + 999) / 1000;
      }
      servletRequestAttributes.put("timeToSsoLock", timeToIdle);

      result = new Result();
    }
    catch (Exception e)
    {
      result = new Result(ErrorCode.AUTHENTICATION_STATUS_ERROR, "Unable to determine authentication status");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isAuthRequired()
  {
    return true;
  }
}
