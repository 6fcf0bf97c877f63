package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Processor for CancelAuthentication message.
 */
public class ProcessorCancelAuthentication extends AbstractProcessor implements XmlMessageProcessor, 
                                                                                XmlPreAuthMessageProcessor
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
    HttpSession session = request.getSession(false);
    
    // With no session there is nothing to cancel, so this reports success.
    if (session == null)
    {
      result = new Result(); 
      return;
    }
    
    // Don't invalidate the session if it has already been authenticated.
    if (hasPaeContext(request))
    {
      result = new Result(ErrorCode.ALREADY_AUTHENTICATED, "already authenticated");
      return;
    }

    // The session is invalidated first; the cookie's max age is then set to 0 below.
    session.invalidate();
    // Eliminate any cookie on the client.
    Utils.setSessionCookieMaxAge(request, 0);
    result = new Result();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isAuthRequired()
  {
    // No authentication is required, since this cancels an authentication that has not completed.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBrokerSessionInvalidated()
  {
    // Returns true for every request, including those answered above without invalidating the
    // session.
    return true;
  }
}
