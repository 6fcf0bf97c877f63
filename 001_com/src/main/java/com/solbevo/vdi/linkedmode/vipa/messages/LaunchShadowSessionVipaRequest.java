package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.LinkedModeAuthenticationContext;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is for processing the request launchShadowSession message.
 */
public class LaunchShadowSessionVipaRequest extends VipaAuthenticatedRequest {
  
    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(LaunchShadowSessionVipaRequest.class);

    /** Message type. */
    public static final String MESSAGE_TYPE = "launchShadowSession";
  
    /** Key for user sid. */
    private final String userSidKey = "userSid";
  
    /** Key for shadowsession id. */
    private final String shadowSessionIdKey = "shadowSessionId";
  
    /** Key for gateway info. */
    private final String gatewayInfoKey = "gatewayInfo";
  
    /** Key for reverse connection info. */
    private final String reverseConnInfoKey = "reverseConnInfo";
  
    /** Key for gatewayHost . */
    private final String gatewayHostKey = "gatewayHost";
    
    /** Key for clientFeatures . */
    private final String clientFeaturesKey = "clientFeatures";
  
    /** User Sid. */
    private String userSid;
  
    /** ShadowSession id. */
    private String shadowSessionId;
  
    /** reverse connection info. */
    private String reverseConnInfo;
  
    /** The gateway to go through. */
    private String gatewayHost;
  
    /** The gateway info. */
    private List<Map<String, String>> gatewayInfo;
  
    /** The clientFeatures info. */
    private Set<String> clientFeatures;
  
  
    /**
     * Constructor.
     * @param userSid     the user sid
     * @param shadowSessionId      the shadowsession id
     * @param gatewayHost  the gateway host
     * @param gatewayInfo  the gateway info
     * @param reverseConnInfo  the reverse connection info
     * @param breadcrumbTrail  block to set true or false
     * @param target  The (non-null) target of this request dictating where it must be routed to, along with the targetId.
     * @param targetId  The targetId of the endpoint to receive the request, or null if no endpoint id is required.
     * @param clientFeatures The optional set of features the client supports
     * @param ctx  a context containing related info about information, set for auth.
     * 
     */
    public LaunchShadowSessionVipaRequest(final LinkedModeAuthenticationContext ctx, 
            final String userSid, final String shadowSessionId, final String gatewayHost, final List<Map<String, String>> gatewayInfo, 
            final String reverseConnInfo, final boolean breadcrumbTrail, final Target target, final String targetId, Set<String> clientFeatures) {
        super(MESSAGE_TYPE, ctx, breadcrumbTrail, target, targetId);
        this.userSid = userSid;
        this.shadowSessionId = shadowSessionId;
        this.gatewayHost = gatewayHost;
        this.gatewayInfo = gatewayInfo;
        this.reverseConnInfo = reverseConnInfo;
        this.clientFeatures = clientFeatures;
    }
  
    /**
     * Constructor used by reflection.
     *
     * @throws VipaException for any exception processing request.
     */
    public LaunchShadowSessionVipaRequest() throws VipaException {
        // All fields stay null until unpackVipaBody fills them from the received body.
        super(MESSAGE_TYPE);
    }
  
    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> vipaBody = super.packVipaBody();
        vipaBody.put(this.userSidKey, this.userSid);
        vipaBody.put(this.shadowSessionIdKey, this.shadowSessionId);
        vipaBody.put(this.gatewayInfoKey, this.gatewayInfo);
        vipaBody.put(this.gatewayHostKey, this.gatewayHost);
        vipaBody.put(this.reverseConnInfoKey, this.reverseConnInfo);
        // The set is packed as it is, while unpackVipaBody reads the value back as a List. The
        // transport form must therefore arrive as a list.
        vipaBody.put(this.clientFeaturesKey, this.clientFeatures);
        return vipaBody;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(final Map<String, Object> vipaBody) throws VipaException {
        super.unpackVipaBody(vipaBody);
        this.userSid = (String) vipaBody.get(this.userSidKey);
        this.shadowSessionId = (String) vipaBody.get(this.shadowSessionIdKey);
        this.gatewayInfo = (List<Map<String, String>>) vipaBody.get(this.gatewayInfoKey);
        this.gatewayHost = (String) vipaBody.get(this.gatewayHostKey);
        this.reverseConnInfo = (String) vipaBody.get(this.reverseConnInfoKey);
        // When the key is absent, clientFeatures stays null. Copying into a HashSet also drops
        // duplicate feature names.
        if (vipaBody.containsKey(this.clientFeaturesKey)) {
            this.clientFeatures = new HashSet<>((List<String>) vipaBody.get(this.clientFeaturesKey));
        }
    }
  
    @Override
    public VipaReply processMessage(final IVipaServer vserver) throws VipaException {
      
        final LaunchShadowSessionVipaReply reply = new LaunchShadowSessionVipaReply(isBreadcrumbTrail());
  
        // A null, empty or whitespace-only userSid or shadowSessionId fails before any server
        // work. gatewayHost, gatewayInfo, reverseConnInfo and clientFeatures may all be null.
        if (StringUtils.isBlank(this.userSid) || StringUtils.isBlank(this.shadowSessionId)) {
            return reply.markAsFailed("userSid and shadowSessionId are required parameters.");
        }
        
        try {
            final HttpServletRequest req = this.getServletRequest(vserver, this.userSid, null, null);
            // The attribute must be set before launchShadowSession is called, because that call
            // receives this same request. It is set only when reverseConnInfo is present, wrapped
            // in a map under "reverseConnection".
            if (null != this.reverseConnInfo) {
                Map<String, String> connInfo = new HashMap<String, String>();
                connInfo.put("reverseConnection", this.reverseConnInfo);
                req.setAttribute("clientRequestProtocol", connInfo); //$NON-NLS-1$
            }
            final Map<String, Object> launchInfo = vserver.getServerUtils().launchShadowSession(req, this.userSid,
                    this.shadowSessionId, this.gatewayHost, this.gatewayInfo, reply, this.clientFeatures);
            // A null or empty result leaves launchInfo unset, so the packed reply carries the key
            // with a null value.
            if (null != launchInfo && !launchInfo.isEmpty()) {
                reply.setLaunchInfo(launchInfo);
            }
            // OK is set only after the launch call returns; an exception from it skips this line.
            reply.setReplyStatus("OK");
        } catch (Exception e) {
            logger.error("LMV: Error processing launchShadowSession VIPA message");
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Error processing launchShadowSession VIPA message: " + e);
            }
            return reply.markAsFailed(e.getMessage());
        }
        return reply;
    }

    @Override
    public String toString() {
        // Only the two ids are printed; the gateway and connection details are left out.
        return "LaunchShadowSessionVipaRequest [userSid=" + this.userSid 
                + ", shadowSessionId=" + this.shadowSessionId 
                + "]";
    }
}
