package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

public class LoggingFilter implements Filter
{
    private static final Logger log = Logger.getLogger(LoggingFilter.class);

	public void destroy()
	{
	}

	public void init(FilterConfig config)
	{
	}

	/**
	 * Records whether a JSESSIONID cookie arrived and whether it matches a live session.
	 * getSession(false) avoids creating one.
	 */
	public void setAuthAttributes(ServletRequest request)
	{
		if(request instanceof HttpServletRequest)
		{
			HttpServletRequest httpreq = (HttpServletRequest)request;
			Cookie[] cookies = httpreq.getCookies();
			boolean sess_cookie = false;
			if(cookies != null)
			{
				for(Cookie c : cookies)
				{
					if("JSESSIONID".equals(c.getName()))
					{
						sess_cookie = true;
						break;
					}
				}
			}
			httpreq.setAttribute("SESS_ATTR_COOKIE_PRESENT", sess_cookie);
			httpreq.setAttribute("SESS_ATTR_SESSION_MATCH", (sess_cookie ? (null != httpreq.getSession(false)) : false));
		}
	}

    /**
     * Sets up the thread-specific logging context with the session ID for the user so that all logging performed during
     * the execution of this thread will contain the session ID, to help in auditing user sessions.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse resp, FilterChain fc) throws IOException, ServletException
    {
    	// Must run before getSession() below, which creates a session and would make the match
    	// always true.
    	setAuthAttributes(request);
        String publicId = null;
        boolean cleanupInContext = false;
        if (request instanceof HttpServletRequest)
        {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpSession session = httpRequest.getSession();
            publicId = FilterUtils.getPublicIdFromRequest(httpRequest);
            // The first public id seen is kept, so the log tag stays stable for the session's
            // lifetime. A non-String value skips tagging.
            Object logInternalId = session.getAttribute("LOGGER_INITIAL_SESSION_ID");
            if(logInternalId==null)
            {
                logInternalId = publicId;
                session.setAttribute("LOGGER_INITIAL_SESSION_ID", logInternalId);
            }
            String id = logInternalId instanceof String?(String)logInternalId:null;
            if(null != id)
            {
                String item = "SESSION:" + Redact.renderID(id);
                if (log.isTraceEnabled()) {
                    log.trace("Setting session logging info: " + item);
                }
                NDC.push(item);

                cleanupInContext = true;

            }
        }
        // The pushed NDC entry is removed on both normal return and exception, and only if one was
        // pushed.
        try {
            fc.doFilter(request, resp);
        } catch (Throwable t) {
            if (cleanupInContext) {
                NDC.remove();
                if (log.isTraceEnabled()) {
                    log.trace("Cleared session logging info");
                }
            }
            throw t;
        }
        if (cleanupInContext) {
            NDC.remove();
            if (log.isTraceEnabled()) {
                log.trace("Cleared session logging info");
            }
        }
    }
}
