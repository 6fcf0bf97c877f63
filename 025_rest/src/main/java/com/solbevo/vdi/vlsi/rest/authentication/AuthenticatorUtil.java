package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Login events and login response headers shared by the authenticators.
 */
public class AuthenticatorUtil {

   private static final Logger log = Logger.getLogger(AuthenticatorUtil.class);
   private static final EventLogger events = new EventLogger();

   /**
    * Response header carrying the logged-in user's entity id.
    */
   public static final String HEADER_USER_OR_GROUP_ID = "X-VDM-UserOrGroupId";

   /**
    * Sends the REST login event: success when a context was obtained, failure otherwise. The
    * gateway path gives the client addresses as the broker's session events do.
    */
   public static void sendLoginEvent(VDIContext vdiContext, String submittedName, List<String> gatewayPath) {
      Event event = events.create(vdiContext != null ? EventType.VLSI_USERLOGIN_REST : EventType.VLSI_USERLOGIN_REST_FAILED);
      event.put(EventAttribute.PROP_USER_DISPLAY, submittedName);
      String sid = getUserSid(vdiContext);
      if (sid != null) {
         event.put(EventAttribute.PROP_USER_SID, sid);
      }
      int count = gatewayPath != null ? gatewayPath.size() : 0;
      if (count > 0) {
         event.put(EventAttribute.PROP_FORWARDED_CLIENT_IP_ADDRESS, gatewayPath.get(0));
         event.put(EventAttribute.PROP_CLIENT_IP_ADDRESS, gatewayPath.get(count > 1 ? count - 2 : 0));
      }
      events.send(event);
   }

   /**
    * Tells the client its own user id after a successful login; nothing for a failed one.
    */
   public static void addUserOrGroupIdInResponseHeader(VDIContext vdiContext, HttpServletResponse response) {
      String sid = getUserSid(vdiContext);
      if (sid != null) {
         response.setHeader(HEADER_USER_OR_GROUP_ID, new UserOrGroupIdX(sid).getId());
      }
   }

   private static String getUserSid(VDIContext vdiContext) {
      if (vdiContext == null) {
         return null;
      }
      try {
         return vdiContext.getUserContext().getUserSID();
      } catch (WinAuthException e) {
         log.debug("Unable to read the user SID: " + e.getMessage());
         return null;
      }
   }
}
