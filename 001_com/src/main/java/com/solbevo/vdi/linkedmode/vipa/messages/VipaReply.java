/*
 * Base class for replies. It writes the status, the status message and, when enabled, breadcrumbs
 * into the message body, and reads them back. It turns an incoming message into the matching reply
 * subclass, chosen by the message's "type" header and cached per type. A reply can also collect
 * outgoing sub-requests: addRequest builds each NatterRequest before storing it, and
 * extractReplies later walks those requests in order. For each one it parses the response into a
 * reply, or records the fault or missing response in the breadcrumbs.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.Breadcrumbs;
import com.solbevo.vdi.linkedmode.vipa.IVipaConnectionManager;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaServer;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.NatterRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public abstract class VipaReply extends VipaMessage {
	private static final Logger logger = Logger.getLogger(VipaReply.class);
	/**
	 * Shared cache from message type to reply class; it also stores null for types that failed to
	 * resolve, so a bad type goes through reflection only once. All access is synchronized on the
	 * map itself.
	 */
	private static Map<String, Class<? extends VipaReply>> replyClassesByType = new HashMap<String, Class<? extends VipaReply>>();

	protected static final String STATUS = "STATUS";
	protected static final String STATUSMSG = "MSG";
	protected static final String BREADCRUMBS = "breadcrumbs";

	public static final String OK = "OK";
	public static final String FAIL = "FAIL";

	protected String replyStatus;
	protected String statusMessage;
	/**
	 * Crumbs are switched on by the two-argument constructor, or on the receiving side when an
	 * unpacked body contains the breadcrumbs key.
	 */
	protected final Breadcrumbs crumbs = new Breadcrumbs();
	/**
	 * Sub-requests sent on behalf of this reply; extractReplies reads their responses in insertion
	 * order.
	 */
	private final List<VipaRequest> requests = new ArrayList<>();
	/**
	 * The sub-request that produced this reply; extractReplies sets it so callers can tell which
	 * target answered.
	 */
	private VipaRequest request;

	protected VipaReply(String messageType, boolean useCrumbs) {
		super(messageType);
		this.crumbs.enableCrumbs(useCrumbs);
	}

	protected VipaReply(String messageType) {
		super(messageType);
	}

	public abstract VipaReply processMessage() throws VipaException;

	public String getReplyStatus() {
		return this.replyStatus;
	}

	public void setReplyStatus(String status) {
		this.replyStatus = status;
	}

	public void setStatus(VipaReplyStatus status) {
		this.replyStatus = status.toString();
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public void setStatusMessage(String message) {
		this.statusMessage = message;
	}

	public VipaRequest getRequest() {
		return request;
	}

	public void setRequest(VipaRequest req) {
		this.request = req;
	}

	public Breadcrumbs getCrumbs() {
		return this.crumbs;
	}

	public List<VipaRequest> getRequests() {
		return requests;
	}

	/**
	 * Uses the connection manager of the VipaServer singleton, so the server must be available
	 * before this overload is called.
	 */
	public boolean addRequest(VipaRequest request) throws LdapAccessException, VipaException {
		return addRequest(request, VipaServer.getInstance().getConnectionManager());
	}

	public boolean addRequest(VipaRequest request, IVipaConnectionManager cm, long maxTimeout, long subTimeout)
			throws LdapAccessException, VipaException {
		// The NatterRequest is built before the request is stored; if building throws, the request
		// is not added.
		request.toNatterRequest(cm, maxTimeout, subTimeout);
		return requests.add(request);
	}

	public boolean addRequest(VipaRequest request, IVipaConnectionManager cm)
			throws LdapAccessException, VipaException {
		request.toNatterRequest(cm);
		return requests.add(request);
	}

	/**
	 * True as soon as any request was added and not cleared; it does not look at whether responses
	 * have arrived.
	 */
	public boolean hasOutstandingRequests() {
		return !requests.isEmpty();
	}

	public void clearRequests() {
		requests.clear();
	}

	@Override
	protected Map<String, Object> packVipaBody() {
		Map<String, Object> map = new HashMap<String, Object>();

		// Status and message are written even when null; only the breadcrumbs key is optional.
		map.put(STATUS, replyStatus);
		map.put(STATUSMSG, statusMessage);

		if (crumbs.isEnabled()) {
			map.put(BREADCRUMBS, crumbs.getCrumbs());
		}

		return map;
	}

	@Override
	protected void unpackVipaBody(Map<String, Object> map) {
		if (map.containsKey(STATUS)) {
			replyStatus = (String) map.get(STATUS);
		}

		if (map.containsKey(STATUSMSG)) {
			statusMessage = (String) map.get(STATUSMSG);
		}

		// The key's presence alone turns crumbs on, and the received crumbs are appended to any
		// already held.
		if (map.containsKey(BREADCRUMBS)) {
			crumbs.enableCrumbs(true);
			crumbs.addAll((List<String>) map.get(BREADCRUMBS));
		}
	}

	/**
	 * A missing or unknown "type" header makes createReply return null, which is reported here as
	 * a VipaException.
	 */
	public static VipaReply parseNatterMessage(NatterMessage natterMessage) throws VipaException {
		VipaReply reply = null;
		String messageType = null;

		messageType = natterMessage.getHeaders().get("type");
		reply = createReply(messageType);

		if (reply != null) {
			reply.fromNatterMessage(natterMessage);
		} else {
			throw new VipaException("Invalid Vipa reply type: " + messageType);
		}

		return reply;
	}

	public long getAggregationTimeout() {
		return LinkedModeDataUtil.GlobalPropertiesUtil.getAggregationTimeout();
	}

	/**
	 * Both overloads return this, so a handler can write "return reply.markAsFailed(msg)".
	 */
	public VipaReply markAsFailed(String message) {
		VipaReplyStatus status = VipaReplyStatus.FAIL;
		this.setReplyStatus(status.toString());
		this.setStatusMessage(message);
		return this;
	}

	public VipaReply markAsFailed(VipaReplyStatus status, String message) {
		this.setReplyStatus(status.toString());
		this.setStatusMessage(message);
		return this;
	}

	/**
	 * Each request ends in one of three ways: a fault is reported and skipped, a null response is
	 * logged and crumbed, or a response is parsed, linked to its request and its remote crumbs
	 * merged. Parse failures are logged and dropped, so the result can hold fewer replies than
	 * there are requests.
	 */
	protected List<VipaReply> extractReplies() {
		List<VipaReply> replies = new ArrayList<>();

		for (VipaRequest vipaRequest : getRequests()) {
			// The NatterRequest exists because addRequest always calls toNatterRequest before
			// storing the request.
			NatterRequest natterRequest = vipaRequest.getNatterRequest();
			try {
				if (null != natterRequest.getFault()) {
					reportNatterRequestFault(vipaRequest);
					continue;
				}

				NatterMessage natterReply = natterRequest.getResponse();
				if (null == natterReply) {
					if (logger.isDebugEnabled()) {
						logger.debug("LMV: Request timed out or failed: "
								+ natterRequest.getRequest().getHeaders().get("type"));
					}
					if (crumbs.isEnabled()) {
						crumbs.addRemoteCrumb("Request timed out or failed: "
								+ natterRequest.getRequest().getHeaders().get("type"), vipaRequest);
					}

				} else {
					VipaReply vipaReply = VipaReply.parseNatterMessage(natterReply);
					vipaReply.setRequest(vipaRequest);
					replies.add(vipaReply);

					if (crumbs.isEnabled() && null != vipaReply.getCrumbs().getCrumbs()) {
						crumbs.addRemoteCrumbs(vipaReply.getCrumbs().getCrumbs(), vipaRequest);
					}
				}
			} catch (VipaException e) {
				logger.error("LMV: " + e.getMessage());
			}
		}
		return replies;
	}

	/**
	 * Timeouts are logged at warn with both timeout values when reportTimeouts allows it; any
	 * other fault is logged only at debug. Either way the message becomes a remote crumb.
	 */
	protected void reportNatterRequestFault(VipaRequest vipaRequest) {
		NatterRequest natterRequest = vipaRequest.getNatterRequest();
		Throwable fault = natterRequest.getFault();

		if (fault == null) {
			return;
		}

		String message;
		if (reportTimeouts() && fault instanceof TimeoutException) {
			message = natterRequest.getRequest().getHeaders().get("type")
					+ " request timed out. Overall request timeout: " + vipaRequest.getRequestTimeout()
					+ ". Subrequest timeout: " + vipaRequest.getSubRequestTimeout();
			logger.warn("LMV: " + message);
		} else {
			message = natterRequest.getRequest().getHeaders().get("type") + " request failed. Reason:"
					+ natterRequest.getFault().getMessage();
			if (logger.isDebugEnabled()) {
				logger.debug("LMV: " + message);
			}
		}
		if (crumbs.isEnabled()) {
			crumbs.addRemoteCrumb(message, vipaRequest);
		}
	}

	/**
	 * Subclasses can return false so that timeouts are treated like any other failure and logged
	 * at debug.
	 */
	protected boolean reportTimeouts() {
		return true;
	}

	@SuppressWarnings({ "unchecked" })
	private static Class<? extends VipaReply> registerReplyClass(String messageType) {
		Class<? extends VipaReply> replyClass = null;
		String replyClassName = null;

		// "ErrorResponse" is the one type that does not follow the naming rule below.
		if ("ErrorResponse".equals(messageType)) {
			replyClassName = GeneralErrorVipaReply.class.getName();
		} else if (messageType.endsWith("Reply")) {
			// For example, "workSpaceOneLaunchCheckReply" loses its trailing "Reply", is
			// capitalized to "WorkSpaceOneLaunchCheck", and resolves to
			// WorkSpaceOneLaunchCheckVipaReply in this package.
			String name = messageType.substring(0, messageType.lastIndexOf("Reply"));
			String capitalizedName = StringUtils.capitalize(name);
			replyClassName = VipaReply.class.getPackage().getName() + "." + capitalizedName + "VipaReply";
		} else {
			logger.error("LMV: Invalid reply message type");
		}

		if (null != replyClassName) {
			try {
				replyClass = (Class<? extends VipaReply>) Class.forName(replyClassName);
				// verify that class is valid reply message
				if (null != replyClass) {
					// The trial instance is thrown away; it only checks that the class has an
					// accessible no-argument constructor.
					replyClass.newInstance();
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error("LMV: Unable to register Vipa reply type: " + messageType);
				if (logger.isDebugEnabled()) {
					logger.debug("LMV: Vipa reply type '" + messageType + "' is invalid. Class '" + replyClassName
							+ "' is not a valid VIPA reply message.");
				}
				replyClass = null;
			}
		} else {
			logger.error("LMV: Unable to register Vipa reply type: " + messageType);
		}
		// Stored even when null, which is what makes later lookups of a bad type skip reflection.
		synchronized (replyClassesByType) {
			replyClassesByType.put(messageType, replyClass);
		}
		return replyClass;
	}

	private static VipaReply createReply(String messageType) throws VipaException {
		VipaReply reply = null;
		Class<? extends VipaReply> replyClass = null;
		boolean cached = false;

		if (messageType != null) {
			// The lookup and the registration are not atomic, so two threads may both resolve a
			// new type; the later put just replaces the earlier entry with the same result.
			synchronized (replyClassesByType) {
				if (replyClassesByType.containsKey(messageType)) {
					replyClass = replyClassesByType.get(messageType);
					cached = true;
				}
			}
			if (!cached) {
				replyClass = registerReplyClass(messageType);
			}
		}

		if (replyClass != null) {
			try {
				// A fresh instance is created for every message; a null type leaves replyClass
				// null and yields null.
				reply = replyClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new VipaException("Invalid Vipa reply type: " + messageType);
			}
		}

		return reply;
	}
}
