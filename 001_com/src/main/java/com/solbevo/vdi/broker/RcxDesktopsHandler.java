/*
 * DesktopsHandler variant for requests that come from a cloud-managed session context. It always
 * turns on protocol redirection and takes the redirect URL and the tunnel flag from the RCX
 * request context. The broker URL comes from an optional launch context, set after construction,
 * with the superclass URL as a fallback. Access, entitlement and launch are limited to entries
 * that are cloud-managed, cloud-brokered, or whose only object class is "pae-RDSApplication".
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.rcx.api.RcxLaunchContext;
import com.solbevo.vdi.rcx.api.RcxRequestContext;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.User;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.calvero.portal.MessageBundle;

import org.apache.commons.lang3.StringUtils;

public class RcxDesktopsHandler extends DesktopsHandler {
   private RcxRequestContext requestContext;
   private RcxLaunchContext launchContext;

   public RcxDesktopsHandler(HttpServletRequest request, RcxRequestContext requestContext) {
      super(request);
      this.requestContext = requestContext;
   }

   /**
    * Until this is called, getBrokerUrl falls back to the superclass value.
    */
   public void setLaunchContext(RcxLaunchContext launchContext) {
      this.launchContext = launchContext;
   }

   @Override
   public final boolean hasProtocolRedirect() {
      return true;
   }

   @Override
   public final boolean hasProtocolRedirectUrl() {
      // This flag decides whether ProtocolRedirectionUtils also issues a tunnel token.
      return this.requestContext.isRequireTunnelRedirection();
   }

   @Override
   public String getProtocolRedirectUrl() {
      return this.requestContext.getProtocolRedirectionUrl();
   }

   @Override
   public String getBrokerUrl() {
      // A missing launch context or a blank broker URL in it falls back to the superclass URL.
      return this.launchContext != null && StringUtils.isNotBlank(this.launchContext.getBrokerUrl()) ? this.launchContext.getBrokerUrl() : super.getBrokerUrl();
   }

   @Override
   final Map launchSession(String id, Map entry, Map params, Map options, SessionLaunchContext sessionLaunchContext) {
      User user = new User();
      user.setBrokeringEndpointId("7716A3E7-4B6A-4E33-AF7D-74836005F66C");
      user.setSecurityGatewayId(this.getSecurityGatewayId());
      return this.launchSessionWithUser(id, entry, params, options, sessionLaunchContext, user);
   }

   @Override
   protected final boolean isAccessible(Map entry) {
      if (!this.isFarmOrRdsPool(entry)) {
         return false;
      } else {
         return super.isAccessible(entry);
      }
   }

   @Override
   protected final boolean isLaunchAllowed(Map entry) {
      // Always allows the launch here; the gating is done by checkUserEntitlement and
      // validateLaunch instead.
      return true;
   }

   @Override
   protected final void checkUserEntitlement(Map entry, DesktopOperationType operation) throws NotEntitledException {
      // The localized message key is "thinapp." followed by the lower-cased operation name and
      // ".not.allowed.error.message", with English text passed as the second argument.
      if (!this.isFarmOrRdsPool(entry)) {
         MessageBundle messages = LocalizedMessageSource.getMessageBundle(this.request, "thinapp");
         throw new NotEntitledException("users are not allowed to " + operation + " this desktop from a cloud-managed session", messages.getMessage("thinapp." + operation.name().toLowerCase() + ".not.allowed.error.message", "You are not allowed to " + operation + " this desktop from a cloud-managed session."));
      } else {
         super.checkUserEntitlement(entry, operation);
      }
   }

   @Override
   protected final void validateLaunch(LaunchId launchId, Map entry, Map params, boolean flag) throws Exception {
      if (!this.isFarmOrRdsPool(entry)) {
         throw new Exception("Launch not allowed from a cloud-managed session for " + entry.get("appDN"));
      }
   }

   /**
    * Returns true only when objectClass has exactly one value and that value is
    * "pae-RDSApplication". A list holding that value plus any other class returns false, and so
    * does a missing attribute.
    */
   private static boolean getServerGroupPoolType(Map entry) {
      if (entry.get("objectClass") != null) {
         List objectClasses;
         if ((objectClasses = (List)entry.get("objectClass")).size() == 1 && ((String)objectClasses.get(0)).equals("pae-RDSApplication")) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean isFarmOrRdsPool(Map entry) {
      // Evaluated in order and short-circuits, so the object class check runs only when the first
      // two checks are false.
      return this.isCloudManaged(entry) || this.isCloudBrokered(entry) || getServerGroupPoolType(entry);
   }

   public HttpServletRequest getRequest() {
      return this.request;
   }
}
