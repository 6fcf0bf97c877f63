package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Adds the requester's SIDs, user name and domain to the VIPA body, so the receiver can build a
 * servlet request on their behalf.
 */
public abstract class VipaAuthenticatedRequest extends VipaRequest {

   private final String usersSidsKey = "usersSids";
   private final String userNameKey = "userName";
   private final String userDomainKey = "userDomain";

   
   /*
    * Authenticated users for the operation
    */
   private LinkedModeAuthenticationContext authenticationContext = null;
   
   
   /**
    * Instantiates a new vipa authenticated request with authentication token.
    *
    * @param messageType the message type. Used by client to dispatch to processing routine.
    * @param authenticationContext the authentication token for the request.
    * @param breadcrumbTrail set to true in dev mode. Will replier add breadcrumbs to reply?
    * @param target Indicates if replier is a local or remote VIPA server
    */
   protected VipaAuthenticatedRequest(String messageType, LinkedModeAuthenticationContext authenticationContext, boolean breadcrumbTrail, VipaRequest.Target target, String targetId) {
      super(messageType, breadcrumbTrail, target, targetId);      
      setAuthenticationContext(authenticationContext);             
   }
   
   /**
    * Instantiates a new vipa authenticated request with only the messageType. This is used
    * to unpack an incoming request.
    * @param messageType the message type
    */
   protected VipaAuthenticatedRequest (String messageType) {
      super(messageType); 
   }
   
   @Override
   protected Map<String, Object> packVipaBody() {
      Map<String, Object> fields = super.packVipaBody();
      
      // With no context, none of the three keys is written, and the receiver ends up with a null
      // context.
      if (authenticationContext != null) {
         fields.put(usersSidsKey, authenticationContext.getUsersSIDs());
         fields.put(userNameKey, authenticationContext.getUserName());
         fields.put(userDomainKey, authenticationContext.getUserDomain());
      }

      return fields;
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void unpackVipaBody(Map<String, Object> fields) throws VipaException {
      super.unpackVipaBody(fields);

      // All three keys must be present. Otherwise the context is left unchanged, which is null for
      // a freshly unpacked request.
      if (fields.get(usersSidsKey) != null && fields.get(userNameKey) != null && fields.get(userDomainKey) != null) {
         String userName = (String) fields.get(userNameKey);
         String userDomain = (String) fields.get(userDomainKey);
         // The SID list must arrive as an ArrayList. Copying it into a HashSet drops duplicate
         // SIDs.
         HashSet<String> usersSIDs = new HashSet<>((ArrayList<String>)fields.get(usersSidsKey));
         this.authenticationContext = new LinkedModeAuthenticationContext(userName, userDomain, usersSIDs);
      }
   }
   
   /**
    * Constructs a {@link VipaHttpServletRequest} using the requestor's authentication token if available and
    * using the provided parameters
    * @param vipaAdapter the VIPA server
    * @param userSidstr the user SID
    * @param remoteServerURL the remote server URL
    * @param destTrackerKey the destination tracker key
    * @return the servlet request
    */
   public VipaHttpServletRequest getServletRequest(IVipaServer vipaAdapter, String userSidstr, String remoteServerURL,
         String destTrackerKey) {
      VipaHttpServletRequest vipaHttpServletRequest = null ;
      // With a context, the servlet request carries the requester's identity. Without one, only
      // the given SID is used.
      if (this.authenticationContext != null) {
        vipaHttpServletRequest = vipaAdapter.getServletRequest(userSidstr,
            this.authenticationContext.getUserName(), this.authenticationContext.getUserDomain(),
            this.authenticationContext.getUsersSIDs(), remoteServerURL, destTrackerKey);
      } else {
        vipaHttpServletRequest = vipaAdapter.getServletRequest(userSidstr, remoteServerURL, destTrackerKey);
      }
      return vipaHttpServletRequest;
   }
   
   public LinkedModeAuthenticationContext getAuthenticationContext() {
      return authenticationContext;
   }

   public void setAuthenticationContext(LinkedModeAuthenticationContext authenticationContext) {
      this.authenticationContext = authenticationContext;
   }
   
}
