package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Collection of common functions used by other classes in this package
 *
 */
public class FilterUtils {

   private static final Logger log         = Logger.getLogger(FilterUtils.class);
   private static final String publicIdAttribute = FilterUtils.class.getName() + ".PublicId";

   /**
    * Return the public id stored in the request's session, creating the
    * session and the id if needed.
    *
    * @param request HttpServletRequest
    * @return public session id
    */
   public static String getPublicIdFromRequest(final HttpServletRequest request) {
      // Always get a session, creating it if it doesn't exist.
      final HttpSession httpSession = request.getSession(true);
      return getOrCreatePublicId(httpSession);
   }

   /**
    * Return the public id stored in the http session, creating one if missing.
    *
    * @param httpSession http session
    * @return public session id (not the servlet container one)
    */
   public static String getOrCreatePublicId(final HttpSession httpSession) {
      // Returns null instead of throwing when the session has already been invalidated, so callers
      // must handle null.
      try {
         String publicSessionId = (String) httpSession.getAttribute(publicIdAttribute);
         if (publicSessionId == null) {
            // Need to create an id
            publicSessionId = UUID.randomUUID().toString().replaceAll("-", "_");
            httpSession.setAttribute(publicIdAttribute, publicSessionId);
         }
         return publicSessionId;
      } catch (final IllegalStateException e) {
         // Session has been invalidated
         return null;
      }
   }

   /**
    * With the AD service feature enabled, the update goes through the user's AdUserAuthInfo;
    * otherwise FSPUpdateTask is given the user's SIDs. The debug line is logged only when a
    * request was actually made.
    */
   static void updateFsp(final PAEContext paeContext) {
      final boolean success;
      if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
         final AdUserAuthInfo adUserAuthInfo = paeContext.getAdUserAuthInfo();
         if (adUserAuthInfo != null) {
            adUserAuthInfo.requestFspUpdate();
            success = true;
         } else {
            log.warn("Unexpectedly got null AdUserAuthInfo object, can't update FSP for user {} in domain {}",
                  paeContext.getUser(), paeContext.getDomain());
            success = false;
         }
      } else {
         FSPUpdateTask.getInstance().requestFSPUpdate(paeContext.getUser(), paeContext.getDomain(),
               paeContext.getUserSID(), paeContext.getUsersSIDs());
         success = true;
      }
      if (success) {
         log.debug("FSP Update: User: {}, Domain: {}, UserSIDs: {}, {}", paeContext.getUser(), paeContext.getDomain(),
               paeContext.getUserSID(), paeContext.getUsersSIDs());
      }
   }
}
