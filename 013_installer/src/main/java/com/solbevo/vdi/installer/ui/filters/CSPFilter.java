/*
 * Servlet filter that adds Content-Security-Policy and Referrer-Policy headers to responses, using
 * the switches that HTMLAccessApp.init loads, and then always continues the chain.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class CSPFilter implements Filter {

   private static final Logger LOGGER = Logger.getLogger(HTMLAccessApp.class);

   /**
    * Default policy, used when no custom header was loaded; its directives are separated by
    * semicolons and newlines, and doFilter collapses these before sending.
    */
   public static final String CSP_HEADER = "base-uri 'self';\n" + "child-src 'self' blob:;\n" + "connect-src 'self' wss:;\n"
         + "default-src 'none';\n" + "font-src 'self';\n" + "form-action 'none';\n" + "frame-src 'self' blob:;\n" + "img-src 'self' data: blob:;\n" + "media-src 'self' blob:;\n" + "script-src 'self' 'wasm-unsafe-eval';\n" +
               "style-src 'self' 'unsafe-inline';\n" + "frame-ancestors 'self';\n" + "worker-src 'self';\n" + "object-src 'self' blob:;\n" +
               "manifest-src 'none'\n";

   public static final String REFERRER_POLICY_HEADER = "strict-origin-when-cross-origin";

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
         throws IOException, ServletException {

      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;

      if (HTMLAccessApp.ENABLE_CSP) {
         LOGGER.debug("Portal CSP is enabled");
         String value = HTMLAccessApp.CUSTOM_CSP_HEADER == null ? CSP_HEADER : HTMLAccessApp.CUSTOM_CSP_HEADER;
         // Collapsing runs of whitespace keeps the header on one line, e.g. the newline after
         // base-uri 'self'; becomes a single space, and trim drops the trailing newline; custom
         // values get the same treatment.
         value = value.replaceAll("\\s+", " ").trim();
         LOGGER.debug("Portal CSP header to: " + value);
         response.setHeader("Content-Security-Policy", value);
      } else if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Portal CSP is disabled");
      }

      // Referrer-Policy is handled only when isConnectionServer is false; a null policy then gives
      // strict-origin-when-cross-origin, and the value OFF suppresses the header entirely.
      if (!InstallerUtils.isConnectionServer()) {
         String referrerPolicy = InstallerUtils.getReferrerPolicy(request, response);
         if (!"OFF".equals(referrerPolicy)) {
            LOGGER.debug("Portal Referrer-Policy is enabled");
            String value = referrerPolicy == null ? REFERRER_POLICY_HEADER : referrerPolicy;
            LOGGER.debug("Portal Referrer-Policy header to: " + value);
            response.setHeader("Referrer-Policy", value);
         } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Portal Referrer-Policy is disabled");
         }
      } else if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Portal Referrer-Policy is not enabled in Connection Server");
      }

      filterChain.doFilter(request, response);
   }

}
