/*
 * Servlet filter that stops requests to the web client when the portal settings turn it off, and
 * sends a redirect to the portal index page instead.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class WebClientFilter implements Filter {
   private static final Logger log = Logger.getLogger(WebClientFilter.class);

   @Override
   public void init(FilterConfig config) throws ServletException {
   }

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      Dict dict = InstallerUtils.getPortalResourceDict((HttpServletRequest) request);
      // The enable.webclient setting comes from the portal resource dictionary, with true given as
      // the third argument; the request goes on only when the result is true.
      boolean webclientEnabled = InstallerUtils.getBoolean(dict, "enable.webclient", true);
      if (log.isDebugEnabled()) {
         log.debug("Enable web client: " + webclientEnabled);
      }
      if (!webclientEnabled) {
         HttpServletResponse httpServletResponse = (HttpServletResponse) response;
         // The redirect target is an absolute URL for /index.jsp built from the request, and
         // returning here skips the rest of the chain.
         httpServletResponse.sendRedirect(InstallerUtils.getAbsolutePath((HttpServletRequest) request, "/index.jsp"));
         return;
      }
      chain.doFilter(request, response);
   }

   @Override
   public void destroy() {
   }
}
