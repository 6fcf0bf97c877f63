/*
 * Publishes the active protocol redirection public key as PEM text at the path
 * /protocolRedirection, matched case-insensitively. Every other path gets 404, and so does a key
 * that cannot be read; POST gets 403.
 */
package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.broker.ProtocolRedirectionUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class PublicKeyServlet extends HttpServlet {
   private static final long serialVersionUID = -7557081355438208358L;
   private static final Logger logger = Logger.getLogger(PublicKeyServlet.class);

   private static String getProtocolRedirectionPublicKey() {
      final StringWriter sw = new StringWriter();
      // try-with-resources closes the PEM writer before sw is read, which flushes the encoded key
      // into the StringWriter. Any failure returns "", which doGet turns into 404.
      try (final JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
         pemWriter.writeObject(ProtocolRedirectionUtils.getActiveKeyPairInfo().getPublicKey());
      } catch (final Exception e) {
         logger.warn("Caught exception whilst reading protocol redirection public key: " + e.getMessage());
         logger.debug("Exception details:", e);
         return "";
      }

      return sw.toString();
   }

   /**
    * GET returns the public key used for protocol redirection.
    *
    * @param request Request
    * @param response Response
    */
   @Override
   protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      String path = request.getPathInfo();

      // A null path info, or just "/", names no key. The leading slash is then removed, so
      // "/PROTOCOLREDIRECTION" also matches.
      if ((path == null) || (path.length() <= 1)) {
         response.sendError(404);
         return;
      }

      path = path.substring(1);

      if (!"protocolRedirection".equalsIgnoreCase(path)) {
         response.sendError(404);
         return;
      }

      final String keyString = PublicKeyServlet.getProtocolRedirectionPublicKey();

      if (StringUtils.isBlank(keyString)) {
         response.sendError(404);
         return;
      }

      response.setContentType("text/plain");
      // Content-Length is the character count, which equals the UTF-8 byte count because PEM text
      // is ASCII.
      response.setHeader("Content-Length", "" + keyString.length());
      response.setStatus(HttpServletResponse.SC_OK);
      response.setCharacterEncoding("UTF-8");

      final PrintWriter printWriter = response.getWriter();

      printWriter.print(keyString);
      printWriter.flush();
   }

   @Override
   protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only GET requests are supported");
   }
}
