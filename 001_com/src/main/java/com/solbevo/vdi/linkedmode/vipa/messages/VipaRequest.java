/*
 * Base class for requests. It holds the routing target (site, pod or endpoint), the endpoint
 * policy and the breadcrumb flag. toNatterRequest serializes the request and pairs it with a
 * connection iterator chosen by the target, keeping the resulting NatterRequest for later reads.
 * On the receiving side, parseNatterMessage builds the subclass named by the "type" header, with a
 * per-type class cache that works like the one in VipaReply. getNatterRequest stays null until
 * toNatterRequest has run.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.data.ITopologyManager;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaConnectionManager;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.lmv.natter.natter.ConnectionIterator;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.NatterRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class VipaRequest extends VipaMessage {
    private static final Logger logger = Logger.getLogger(VipaRequest.class);
    /**
     * Type-to-class cache; entries can be null for types that could not be resolved, and access is
     * synchronized on the map.
     */
    private static Map<String, Class<? extends VipaRequest>> requestClassesByType = new HashMap<String, Class<? extends VipaRequest>>();

    public enum Target {
        SITE, POD, ENDPOINT
    }
    public enum EndpointPolicy {
        ALL, FAST
    }

    private Target target;
    private String targetId;

    private boolean breadcrumbTrail;
    /**
     * Used by the site and pod iterators; endpoint targets ignore it.
     */
    private EndpointPolicy endpointPolicy = EndpointPolicy.FAST;
    /**
     * Passed only to the site iterator; nothing in this class fills it, so it is null unless a
     * subclass sets it.
     */
    protected Map<String, Double> podLoadMap;
    protected String sourcePodEndpointCn;
    protected final ITopologyManager tm = new TopologyManager();

    /**
     * Replaced on every toNatterRequest call; VipaReply.extractReplies reads it back from here.
     */
    private NatterRequest natterRequest = null;
    /**
     * Handed to the NatterRequest; the four-argument constructor and the type-only constructor
     * leave it false.
     */
    private boolean longRunning;

    protected static final String REQUEST_CRUMBS = "includeBreadcrumbs";
    protected static final String SOURCE_POD_ENDPOINT_CN = "sourcePodEndpointCn";

    protected VipaRequest(String messageType, boolean useCrumbs, Target target, String targetId) {
        this(messageType, useCrumbs, target, targetId, false);
    }

    protected VipaRequest(String messageType, boolean useCrumbs, Target target, String targetId, boolean longRunning) {
        super(messageType);
        this.breadcrumbTrail = useCrumbs;
        this.target = target;
        this.targetId = targetId;
        this.longRunning = longRunning;
    }

    /**
     * Used when a request is created by reflection on the receiving side; target stays null, so
     * createConnectionIterator would take the endpoint branch unless setTarget is called.
     */
    protected VipaRequest(String messageType) {
        super(messageType);
    }

    public boolean isBreadcrumbTrail() {
        return this.breadcrumbTrail;
    }

    public abstract VipaReply processMessage(IVipaServer vipaServer) throws VipaException;

    public NatterRequest toNatterRequest(IVipaConnectionManager cm) throws LdapAccessException, VipaException {
        return toNatterRequest(cm, this.getRequestTimeout(), this.getSubRequestTimeout());
    }

    /**
     * The message is serialized first, then the iterator is looked up; if the lookup throws, the
     * previously stored natterRequest is kept.
     */
    public NatterRequest toNatterRequest(IVipaConnectionManager cm, long maxTimeout, long subTimeout)
            throws LdapAccessException, VipaException {

        NatterMessage nRequest = toNatterMessage();
        ConnectionIterator cit = createConnectionIterator(cm);

        natterRequest = new NatterRequest(getMessageType(), cit, nRequest, longRunning, maxTimeout, subTimeout, true);

        return natterRequest;
    }

    public NatterRequest getNatterRequest() {
        return natterRequest;
    }

    public Target getTarget() {
        return this.target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    private ConnectionIterator createConnectionIterator(IVipaConnectionManager cm) throws LdapAccessException {
        ConnectionIterator cit = null;

        // Any target other than SITE or POD, including null, is routed to a single endpoint by
        // targetId.
        if (target == Target.SITE) {
            cit = cm.siteIterator(targetId, getEndpointPolicy(), podLoadMap);
        } else if (target == Target.POD) {
            cit = cm.podIterator(targetId, getEndpointPolicy());
        } else {
            cit = cm.endpointIterator(targetId);
        }

        return cit;
    }

    protected EndpointPolicy getEndpointPolicy() {
        return endpointPolicy;
    }

    protected void setEndpointPolicy(EndpointPolicy policy) {
        this.endpointPolicy = policy;
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> map = new HashMap<String, Object>();

        // Only the breadcrumb flag is written here; subclasses add their own keys to the returned
        // map.
        map.put(REQUEST_CRUMBS, isBreadcrumbTrail());

        return map;
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        // Senders that omit the key are treated as not asking for breadcrumbs.
        if (map.containsKey(REQUEST_CRUMBS)) {
            breadcrumbTrail = (Boolean) map.get(REQUEST_CRUMBS);
        } else {
            breadcrumbTrail = false;
        }
    }

    public static VipaRequest parseNatterMessage(NatterMessage natterMessage) throws VipaException {
        VipaRequest request = null;
        String messageType = null;

        messageType = natterMessage.getHeaders().get("type");
        request = createRequest(messageType);

        if (request != null) {
            request.fromNatterMessage(natterMessage);
        } else {
            throw new VipaException("Invalid Vipa request type: " + messageType);
        }

        return request;
    }

    /**
     * Decided from the header alone: only "launchDesktop" counts as long-running.
     */
    public static boolean isMessageLongRunning(NatterMessage message) {
        if ("launchDesktop".equals(message.getHeaders().get("type"))) {
            return true;
        } else {
            return false;
        }
    }

    protected long getRequestTimeout() {
        return LinkedModeDataUtil.GlobalPropertiesUtil.getRequestTimeout();
    }

    protected long getSubRequestTimeout() {
        return LinkedModeDataUtil.GlobalPropertiesUtil.getSubRequestTimeout();
    }

    @SuppressWarnings({ "unchecked" })
    private static Class<? extends VipaRequest> registerRequestClass(String messageType) {
        Class<? extends VipaRequest> requestClass = null;

        // There is no suffix check, so for example "workSpaceOneLaunchCheck" resolves to
        // WorkSpaceOneLaunchCheckVipaRequest in this package; any other type just fails to load.
        String requestClassName = VipaRequest.class.getPackage().getName() + "."
                + StringUtils.capitalize(messageType) + "VipaRequest";

        try {
            requestClass = (Class<? extends VipaRequest>) Class.forName(requestClassName);
            // verify that class is valid request message
            if (null != requestClass) {
                // The trial instance is discarded; it only confirms that a no-argument constructor
                // is accessible.
                requestClass.newInstance();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            logger.error("LMV: Unable to register Vipa request type: " + messageType);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Vipa request type '" + messageType + "' is invalid. Class '" + requestClassName
                        + "' is not a valid VIPA request message.");
            }
            requestClass = null;
        }
        synchronized (requestClassesByType) {
            // A failed type is cached as null, so createRequest returns null at once for it next
            // time.
            requestClassesByType.put(messageType, requestClass);
        }
        return requestClass;
    }

    private static VipaRequest createRequest(String messageType) throws VipaException {
        VipaRequest request = null;
        Class<? extends VipaRequest> requestClass = null;
        boolean cached = false;

        if (messageType != null) {
            // Check and registration are separate steps, so concurrent first lookups may each
            // register the type; the later put overwrites the earlier one.
            synchronized (requestClassesByType) {
                if (requestClassesByType.containsKey(messageType)) {
                    requestClass = requestClassesByType.get(messageType);
                    cached = true;
                }
            }
            if (!cached) {
                requestClass = registerRequestClass(messageType);
            }
        }

        if (requestClass != null) {
            try {
                request = requestClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new VipaException("Invalid Vipa request type: " + messageType);
            }
        }

        return request;
    }
}
