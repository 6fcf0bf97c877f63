/*
 * Handles broker XML requests that launch a connection, leaving the launch itself to subclasses
 * through doLaunch and turning every outcome into this.result. processRequest2 is the entry point.
 * It stores the servlet request, builds a DesktopsHandler, checks the AD account and calls
 * parseRequest. That fills launchId or shadowSessionId, protocolInfo, machineName, clientInfo and
 * the RDS license, after which doLaunch runs and, on success, attributes are published and an
 * empty Result is set. Each known exception maps to a failure Result whose user text is the
 * subclass prefix plus a message key looked up in the "thinapp" bundle. The protected helpers
 * (duplicate rejection, timing, thumbprints, client restriction, prewarm) read the same instance
 * fields, so they only make sense once processRequest2 has set request and parseRequest has run;
 * the finally block undoes what rejectDuplicateRequest registered.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.ClientBlockedException;
import com.solbevo.vdi.broker.ClientRestrictionException;
import com.solbevo.vdi.broker.CoManagerRequiredException;
import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.IncompatibleAddressingException;
import com.solbevo.vdi.broker.InvalidDesktopException;
import com.solbevo.vdi.broker.LinkedModeException;
import com.solbevo.vdi.broker.NotEntitledException;
import com.solbevo.vdi.broker.UnlicensedLaunchException;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.exceptions.AccessPathRestrictedException;
import com.solbevo.vdi.broker.exceptions.WeakAuthTypeException;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.filters.RestrictedClientDataValue;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.broker.filters.exceptions.AuthenticationException;
import com.solbevo.vdi.broker.util.TimeZoneConverter;
import com.solbevo.vdi.broker.xml.Result.AgentResponse;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.sessionclientapi.AgentCodifiedException;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes;
import com.solbevo.vdi.sessionclientapi.AgentResponseCodes.AgentErrorCode;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException.IsolatedSessionRDSPoolUnsupportedProtocolException;
import com.solbevo.vdi.sessionclientapi.IsolatedSessionException.MaxIsolatedSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineNotFound;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineSelectionNotAllowedException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.NonDisconnectedSessionExistsException;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.ServerNotAvailableException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MaxMultiSessionLimitReachedException;
import com.solbevo.vdi.sessionclientapi.MultiSessionException.MultiSessionRDSPoolUnsupportedProtocolException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedBusyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.AssignedUnavailableException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.BlockedAgentVersionException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.DesktopInMaintenanceException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.EntraSsoOnlySupportedWithBlastException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.IncompatibleSessionRequestException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.LaunchSessionRequestTimeoutException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineAssignedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineSupportsApplicationRemotingException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMachineSupportsMultiSessionLaunchException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.NoMatchingProtocolsException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.PoolEmptyException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.PrewarmNotRequiredException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.PrewarmNotSupportedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersNotRespondingException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.ServersOverloadedException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException.UnsupportedSessionRequestException;
import com.solbevo.vdi.sessionclientapi.ProtocolUnavailableException;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.ssl.ThumbprintAlgorithmProvider.SupportedBrokerAlgorithms;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;
import com.solbevo.vdi.timingprofiler.broker.xml.AuthenticationTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class AbstractConnectionProcessor extends AbstractProcessor {

    private static final Logger logger = Logger.getLogger(AbstractConnectionProcessor.class);
	/**
	 * Set first by processRequest2, and read by every helper for attributes, the session and
	 * message bundles, so no helper works before that call.
	 */
	protected HttpServletRequest request;
	/**
	 * Created per request in processRequest2 before parsing; parseRequest hands it the RDS license
	 * info when RDS licensing is enabled.
	 */
	protected DesktopsHandler desktopsHandler;
	/**
	 * Raw map of client environment values filled by populateEnvironmentInfo in parseRequest;
	 * checkClientRestriction builds it itself if it is still null.
	 */
	protected Map clientInfo = null;
	/**
	 * Stays null unless isRdsLicensingEnabled returns true in parseRequest; it is then created
	 * even when the client settings skip reading the rds-license element.
	 */
	private RdsLicenseInfo rdsLicenseInfo = null;
	/**
	 * Trimmed text of the element named by getLaunchIdName; after a successful parse exactly one
	 * of launchId and shadowSessionId is non-blank.
	 */
	protected String launchId = null;
	/**
	 * Read only when Utils.hasShadowSessionSupport is true for the request, otherwise a
	 * shadow-session-id element is ignored.
	 */
	protected String shadowSessionId = null;
	/**
	 * Null when the request has no protocol element; otherwise it always holds "name" and may also
	 * hold "reverseConnection".
	 */
	protected Map protocolInfo = null;
	/**
	 * Optional trimmed machine-name text; it stays null when the element is absent.
	 */
	protected String machineName = null;
	/**
	 * True only while this request holds a pair accepted by DuplicateRequestChecker; the finally
	 * block in processRequest2 clears it and removes that pair.
	 */
	private boolean launchRegistered = false;

    /**
     * The four thumbprint algorithms the broker accepts; setThumbprintSupport keeps only the
     * client-offered values that are also in this list.
     */
    private static final Collection supportedThumbprintAlgorithms = Collections.unmodifiableCollection(
                    Arrays.asList(
                            SupportedBrokerAlgorithms.SHA_1.Algorithm(),
                            SupportedBrokerAlgorithms.SHA_256.Algorithm(),
                            SupportedBrokerAlgorithms.SHA_384.Algorithm(),
                            SupportedBrokerAlgorithms.SHA_512.Algorithm()));
    /**
     * Fallback list for client types without a policy entry when additional clients are blocked;
     * entries are lowercased and tested with contains against the normalized type.
     */
    private static final List<String> knownClientTypes = Arrays.asList(
            "Windows", "Mac", "htmlaccess", "Linux", "iOS",
            "Android", "WinStore", "chrome");

	/**
	 * Error code for generic launch failures, used by reportLaunchFailure,
	 * reportLaunchFailureWithArgs and the authentication, BlockedAgentVersion and ClientBlocked
	 * branches.
	 */
	protected abstract ErrorCode getLaunchError();

	/**
	 * Prefix for every user message key: setFailureResult looks up prefix + "." + key, and
	 * checkClientRestriction builds its ClientBlockedException keys the same way.
	 */
	protected abstract String getUserMsgIdPrefix();

	/**
	 * Name of the XML child element holding the launch id; it also appears in the missing, invalid
	 * and not-found error texts.
	 */
	protected abstract String getLaunchIdName();

	/**
	 * Subclass launch work, called only after parseRequest succeeds; any exception it throws is
	 * mapped to a failure Result by the catch clauses in processRequest2.
	 */
	protected abstract void doLaunch() throws Exception;

	/**
	 * Rejects a second launch of the same entitlement by the same user SID. SneakyThrows lets the
	 * checked AgentCodifiedException escape undeclared, and processRequest2 maps its
	 * AGENT_ERR_REQUEST_OVERLAP code to the request-overlap message. With a null launchId, as for
	 * a shadow session launch, nothing is checked or registered.
	 */
	@SneakyThrows
	protected final void rejectDuplicateRequest(final PAEContext paeContext) {
        if (launchId != null) {
            // The key is the pair of user SID and launchId; processRequest2's finally block
            // removes the same pair built the same way.
            if (DuplicateRequestChecker.getInstance().isDuplicateDesktopLaunch(new UserSidAndLaunchIdPair(paeContext.getUserSID(), launchId))) {
                logger.error("Rejecting duplicate connection request for user {} : entitlement {}", paeContext.getUser(), launchId);
                throw new AgentCodifiedException(AgentResponseCodes.AgentErrorCode.AGENT_ERR_REQUEST_OVERLAP.name(), null, null);
            }
            // Set only when the pair was not a duplicate. A rejected duplicate leaves this false,
            // so its finally block does not remove the pair it was checked against.
            launchRegistered = true;
        }
    }

	/**
	 * Takes one timestamp and stamps it on the launch profiler and its nested broker and
	 * brokerLaunch breakdowns, so all three start at the same instant. It then registers the
	 * profiler with the manager under this action id.
	 */
	protected final void startLaunchTiming(final LaunchTimingProfiler launchProfiler) {
        final long now = System.currentTimeMillis();
        launchProfiler.setStart(now);
        launchProfiler.setActionId(this.getActionId());
        final TimingProfiler brokerProfiler = launchProfiler.addBreakdown("broker");
        brokerProfiler.setStart(now);
        final TimingProfiler brokerLaunchProfiler = brokerProfiler.addBreakdown("brokerLaunch");
        brokerLaunchProfiler.setStart(now);
        // Adds the authentication timings that an earlier stage of the same HTTP request stored as
        // a request attribute.
        launchProfiler.addAuthenticationTimings((AuthenticationTimingProfiler) request.getAttribute(AuthenticationTimingProfiler.HTTP_REQ_ATTRIBUTE_NAME));
        launchProfiler.addAttrib(EventAttribute.PROP_BROKER_SESSION_ID, FilterUtils.getPublicIdFromRequest(request));
        LaunchTimingProfilerManager.getInstance().addTiming(this.getActionId(), launchProfiler);
    }

	/**
	 * Reaches the nested breakdowns by the same names startLaunchTiming used, plus postPrepare,
	 * and stamps one shared end time on all four levels.
	 */
	protected static void endLaunchTiming(final LaunchTimingProfiler profiler) {
        final long now = System.currentTimeMillis();
        profiler.setEnd(now);
        final TimingProfiler brokerProfiler = profiler.addBreakdown("broker");
        brokerProfiler.setEnd(now);
        final TimingProfiler brokerLaunchProfiler = brokerProfiler.addBreakdown("brokerLaunch");
        brokerLaunchProfiler.setEnd(now);
        final TimingProfiler postPrepareProfiler = brokerLaunchProfiler.addBreakdown("postPrepare");
        postPrepareProfiler.setEnd(now);
    }

	/**
	 * Returns false after setting this.result to a MISSING_CONTENT or INVALID_CONTENT failure; it
	 * also returns false when populateEnvironmentInfo or parseRdsLicense fails. True means the
	 * launch fields are ready for doLaunch.
	 */
	protected boolean parseRequest() {

        // messageElement is the parsed request body supplied by AbstractProcessor.
        final Element id = this.messageElement.element(this.getLaunchIdName());
        if (id != null) {
            launchId = id.getTextTrim();
        }
        if (Utils.hasShadowSessionSupport(this.request)) {
            final Element shadowSessionIdElement = this.messageElement.element("shadow-session-id");
            if (shadowSessionIdElement != null) {
                this.shadowSessionId = shadowSessionIdElement.getTextTrim();
            }
        }
        // Exactly one identifier is required. With both blank the result is MISSING_CONTENT, with
        // both present it is INVALID_CONTENT, and a shadow id sent without shadow support counts
        // as absent.
        if (StringUtils.isBlank(launchId) && StringUtils.isBlank(shadowSessionId)) {
            this.result = new Result(ErrorCode.MISSING_CONTENT, "missing " + this.getLaunchIdName() + " or shadow-session-id");
            return false;
        }

        if (StringUtils.isNotBlank(launchId) && StringUtils.isNotBlank(shadowSessionId)) {
            this.result = new Result(ErrorCode.INVALID_CONTENT, "both " + this.getLaunchIdName() + " and shadow-session-id can't be present.");
            return false;
        }
        // The protocol element is optional, but once present it must carry a name child, or
        // parsing fails with MISSING_CONTENT.
        final Element pnode = this.messageElement.element("protocol");
        if (pnode != null) {

            final Element name = pnode.element("name");

            if (name == null) {
                this.result = new Result(ErrorCode.MISSING_CONTENT, "missing name for protocol");
                return false;
            } else {
                this.protocolInfo = new HashMap();
                this.protocolInfo.put("name", name.getTextTrim());

                // Reverse-connection info is accepted only when the request carries a
                // hasValidSignature attribute equal to TRUE. A missing attribute reads as false
                // through BooleanUtils.isTrue, so reverse-connection is then silently dropped.
                final Boolean hasValidSignature = (Boolean) this.request.getAttribute("hasValidSignature");
                final boolean hasValidSignatureAttribute = BooleanUtils.isTrue(hasValidSignature);
                if (hasValidSignatureAttribute) {
                    final Element rc = pnode.element("reverse-connection");
                    if (rc != null) {
                        logger.debug("Parsing reverse connection info");
                        this.protocolInfo.put("reverseConnection", rc.getTextTrim());
                    }
                }
            }
        }

        // An absent machine-name leaves machineName unchanged and is not an error.
        final Element machineNode = this.messageElement.element("machine-name");
        if (machineNode != null) {
            this.machineName = machineNode.getTextTrim();
        }
        // A fresh map on each parse; when populateEnvironmentInfo returns false, parsing stops
        // here without this method setting a result.
        this.clientInfo = new HashMap();
        if (!populateEnvironmentInfo(this.clientInfo, this.request))
        {
            return false;
        }

        // fill in whichever time zone format the client did not send
        if (this.clientInfo != null) {
            // Only the missing format is derived. With TZID present and Windows_Timezone absent
            // the Windows name is looked up from the TZID; with both or neither present nothing
            // changes.
            try {
                final TimeZoneConverter converter = TimeZoneConverter.getInstance();

                if (this.clientInfo.containsKey("TZID") && !this.clientInfo.containsKey("Windows_Timezone")) {
                    this.clientInfo.put("Windows_Timezone", converter.tzidToWindows.get(this.clientInfo.get("TZID")));
                } else if (!this.clientInfo.containsKey("TZID") && this.clientInfo.containsKey("Windows_Timezone")) {
                    this.clientInfo.put("TZID", converter.windowsToTzid.get(this.clientInfo.get("Windows_Timezone")));
                }
            } catch (final IOException ioe) {
                // A conversion failure only logs, at warn without and at debug with the stack
                // trace, and parsing goes on with the map as it is.
                logger.warn("Unable to convert timezone values in client info: " + ioe.getMessage());
                if(logger.isDebugEnabled()) {
                    logger.debug("Unable to convert timezone values in client info: " + ioe.getMessage(), ioe);
                }
            }

            // The trace dump assumes string keys and values; it is built only when trace logging
            // is on, so the loop costs nothing otherwise.
            if (logger.isTraceEnabled()) {
                final StringBuilder builder = new StringBuilder();
                builder.append("Environment Info: ");
                for (final Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) this.clientInfo.entrySet())) {
                    builder.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
                }
                logger.trace(builder.toString());
            }
        }

        // When RDS licensing is enabled the handler always gets a license info object, initialized
        // from the request only if the client settings allow it. When disabled, the handler is not
        // told and rdsLicenseInfo stays null.
        if (isRdsLicensingEnabled()) {
            this.rdsLicenseInfo = new RdsLicenseInfo();
            if (isRdsLicensingClientEnabled() && !parseRdsLicense()) {
                return false;
            }
        this.desktopsHandler.setRdsLicenseInfo(rdsLicenseInfo);
        }
        return true;
    }

	/**
	 * Order matters: the handler must exist before checkAdAccount and parsing, and doLaunch runs
	 * only after a successful parse. Catch clauses are tried in order and each sets this.result
	 * and returns, Exception takes everything not matched earlier, and finally runs on every path.
	 */
	@Override
    protected final void processRequest2(final HttpServletRequest request) {
        this.request = request;
        try {
            this.desktopsHandler = this.createDesktopsHandler(request);
            desktopsHandler.checkAdAccount();
            // On false, this.result already holds the parse failure or was left by
            // populateEnvironmentInfo, and no launch is attempted.
            if (this.parseRequest()) {

                this.doLaunch();

                // launchId is stored even when null, as for a shadow session launch;
                // shadowSessionId is added only when shadow sessions are supported and one was
                // parsed.
                this.servletRequestAttributes.put("launchId", launchId);

                if (Utils.hasShadowSessionSupport(request) && shadowSessionId != null) {
                    this.servletRequestAttributes.put("shadowSessionId", shadowSessionId);
                }
                this.servletRequestAttributes.put("actionId", this.getActionId());

                this.servletRequestAttributes.put("isTimingProfilerEventsEnabled", isTimingProfilerEventsEnabled());
                // The success Result is set only after doLaunch returns normally and the
                // attributes are in place.
                this.result = new Result();
            }

        } catch (final com.solbevo.vdi.broker.filters.exceptions.AuthenticationException e) {
            // Account-check failures use the "auth" bundle with the exception's message key,
            // falling back to the default English text when the key has no entry.
            final MessageBundle bundle = LocalizedMessageSource.getBundle(request, "auth");
            final String defVal = "Account not valid for logon";
            String messageKey = e.getMessageKey();

            this.result = new Result(this.getLaunchError(), "Account check failed: ", bundle.getMessage(messageKey, defVal));
            return;

        } catch (final NotEntitledException e) {
            // reportErrorCodeFailure keeps a specific ErrorCode, here NOT_ENTITLED, while
            // reportLaunchFailure uses the subclass's generic getLaunchError.
            this.reportErrorCodeFailure(ErrorCode.NOT_ENTITLED, "launch.notentitled.error.message", e, null);
            return;
        } catch (final InvalidDesktopException e) {
            // An invalid launch id is reported as NOT_FOUND with a log message that names the id
            // element.
            this.setFailureResult(ErrorCode.NOT_FOUND, "failed launching connection: invalid " + this.getLaunchIdName(), "launch.invaliddesktop.error.message", null);
            return;

        } catch (final DesktopInMaintenanceException e) {
            this.reportErrorCodeFailure(ErrorCode.DESKTOP_MAINTENANCE_ERROR, "launch.maintenance.error.message", e, null);
            return;
        } catch (final CoManagerRequiredException e) {
            // The message is built from the wrapped cause, which must be an Exception for the cast
            // to succeed.
            this.reportLaunchFailure("launch.comanager.required.error.message", (Exception) e.getCause(), null);
            return;

        } catch (final IncompatibleAddressingException e) {
            this.reportLaunchFailure("launch.addressing.error.message", e, null);
            return;

        } catch (final NoMatchingProtocolsException e) {
            this.reportErrorCodeFailure(ErrorCode.PROTOCOL_UNSUPPORTED, "launch.noprotocol.error.message", e, null);
            return;
        } catch (final EntraSsoOnlySupportedWithBlastException e) {
            this.reportErrorCodeFailure(ErrorCode.ENTRA_SSO_ONLY_SUPPORTED_WITH_BLAST, "launch.entrassoonlysupportedwithblast.error.message", e, null);
            return;
        } catch (final ProtocolUnavailableException e) {
            String messageKey;
            // The raw agent, protocol id and protocol error codes travel to the client in the
            // Result alongside the localized text.
            final AgentResponse agentResponse = new AgentResponse(e.getAgentErrorCode(), e.getProtocolId(), e.getProtocolErrorCode());

            // Protocol error codes map to message keys, and any code not listed falls back to the
            // generic unavailable key. For example, PROTOCOL_ERR_BUSY selects
            // launch.protocol.busy.error.message, which setFailureResult then prefixes.
            switch (AgentResponseCodes.getProtocolErrorCode(e.getProtocolErrorCode())) {
                case PROTOCOL_ERR_DISABLED: {
                    messageKey = "launch.protocol.disabled.error.message";
                    break;
                }
                case PROTOCOL_ERR_PORT_NOT_LISTENING: {
                    messageKey = "launch.protocol.notlistening.error.message";
                    break;
                }
                case PROTOCOL_ERR_PORT_FIREWALL_BLOCKED: {
                    messageKey = "launch.protocol.firewall.error.message";
                    break;
                }
                case PROTOCOL_ERR_BUSY: {
                    messageKey = "launch.protocol.busy.error.message";
                    break;
                }
                case PROTOCOL_ERR_PROVIDER_FAILURE: {
                    messageKey = "launch.protocol.provider.failure.message";
                    break;
                }
                case PROTOCOL_ERR_NO_LICENSE: {
                    messageKey = "launch.protocol.no.license.message";
                    break;
                }
                default: {
                    messageKey = "launch.protocol.unavailable.error.message";
                    break;
                }
            }
            this.reportLaunchFailure(messageKey, e, agentResponse);
            return;
        } catch (final AgentCodifiedException e) {

            String messageKey;

            final AgentResponse agentResponse = new AgentResponse(e.getAgentErrorCode(), e.getProtocolId(), e.getProtocolErrorCode());

            // Same mapping for agent codes, with unlisted codes reported as not ready; the overlap
            // code thrown by rejectDuplicateRequest lands on the request-overlap key.
            final AgentErrorCode agentErrorCode = AgentResponseCodes.getAgentErrorCode(e.getAgentErrorCode());

            switch (agentErrorCode) {
                case AGENT_ERR_DISABLED: {
                    messageKey = "launch.agent.disabled.error.message";
                    break;
                }
                case AGENT_ERR_NEED_REBOOT: {
                    messageKey = "launch.agent.needreboot.error.message";
                    break;
                }
                case AGENT_ERR_INVALID_IP: {
                    messageKey = "launch.agent.invalidip.error.message";
                    break;
                }
                case AGENT_ERR_LOGOFF_IN_PROGRESS: {
                    messageKey = "launch.agent.logoffinprogress.error.message";
                    break;
                }
                case AGENT_ERR_STARTUP_IN_PROGRESS: {
                    messageKey = "launch.agent.starting.error.message";
                    break;
                }
                case AGENT_ERR_PROTOCOL_FAMILY_MISMATCH: {
                    messageKey = "launch.agent.protocol.family.mismatch.error.message";
                    break;
                }
                case AGENT_ERR_REQUEST_OVERLAP: {
                    messageKey = "launch.agent.request.overlap.error.message";
                    break;
                }
                default: {
                    messageKey = "launch.agent.notready.error.message";
                    break;
                }
            }

            this.reportLaunchFailure(messageKey, e, agentResponse);
            return;
        } catch (final AssignedUnavailableException e) {
            this.reportErrorCodeFailure(ErrorCode.ASSIGNED_UNAVAILABLE_ERROR, "launch.assigned.unavailable.error.message", e, null);
            return;
        } catch (final AssignedBusyException e) {
            this.reportLaunchFailure("launch.assigned.busy.error.message", e, null);
            return;
        } catch (final PoolEmptyException e) {
            this.reportErrorCodeFailure(ErrorCode.POOL_EMPTY, "launch.pool.empty.error.message", e, null);
            return;
        } catch (final ServersOverloadedException e) {
            this.reportErrorCodeFailure(ErrorCode.NO_MACHINE_AVAILABLE, "launch.servers.overloaded.error.message", e, null);
            return;
        } catch (final ServersNotRespondingException e) {
            this.reportLaunchFailure("launch.servers.not.responding.error.message", e, null);
            return;
        } catch (final LaunchSessionRequestTimeoutException e) {
            this.reportLaunchFailure("launch.session.timeout.error.message", e, null);
            return;
        } catch (final NoMachineAssignedException e) {
            this.reportLaunchFailure("launch.notassigned.error.message", e, null);
            return;
        } catch (final NoMachineSupportsMultiSessionLaunchException e) {
            this.reportLaunchFailure("launch.noserver.supports.multisession.launch.error.message", e, null);
            return;
        } catch (final NoMachineSupportsApplicationRemotingException e) {
            this.reportLaunchFailure("launch.noserver.supports.application.remoting.launch.error.message", e, null);
            return;
        } catch (final BlockedAgentVersionException e) {
            // If message was specified, send that message
            if (e.getMessage() != null) {
                // When the exception carries its own message, that text goes to the user as is,
                // without a bundle lookup.
                BlockedAgentVersionException bavex = e;
                this.result = new Result(this.getLaunchError(), "Launch failed: " + bavex,
                        bavex.getMessage());
                return;
            }
            this.reportLaunchFailure("launch.agent.version.unsupported.error.message", e, null);
            return;
        } catch (final LinkedModeException e) {
            // A prepared Result wins; otherwise the exception's message id is localized. With
            // neither, the method returns and this.result keeps whatever value it already had.
            if (e.getResult() != null) {
                this.result = e.getResult();
                return;
            }
            if (e.getMsgId() != null) {
                this.reportLaunchFailure(e.getMsgId(), e, e.getAgentResponse());
            }
            return;
        } catch (final UnlicensedLaunchException e) {
            this.reportLaunchFailure("launch.notlicensed.error.message", e, null);
            return;
        } catch (final ClientRestrictionException e) {
            this.reportLaunchFailure("launch.client.restriction.error.message", e, null);
            return;
        } catch (final ClientBlockedException e) {

            // The user text comes from the exception formatted for this request; the upgrade URL
            // and checksum fields go into the Result too.
            this.result = new Result(this.getLaunchError(), "Launch failed: " + e,
                    e.formatMessage(this.request), null, e.getClientUpgradeURL(),
                    e.getChecksum(), e.getChecksumType());
            return;
        } catch (final MaxMultiSessionLimitReachedException e) {
            this.reportErrorCodeFailure(ErrorCode.MAX_MULTI_SESSION_LIMIT_REACHED, "launch.client.maxmultisessions.limitreached.error.message", e, null);
            return;
        } catch (final MaxIsolatedSessionLimitReachedException e) {
            // Reuses the multi-session limit message key but keeps its own error code.
            this.reportErrorCodeFailure(ErrorCode.MAX_ISOLATED_SESSION_LIMIT_REACHED, "launch.client.maxmultisessions.limitreached.error.message", e, null);
            return;
        } catch (MultiSessionRDSPoolUnsupportedProtocolException | IsolatedSessionRDSPoolUnsupportedProtocolException e) {
            this.reportLaunchFailure("launch.noprotocol.error.message", e, null);
            return;
        } catch (final IncompatibleSessionRequestException e) {
            this.reportLaunchFailure("launch.client.incompatible.session.error.message", e, null);
            return;
        } catch (final UnsupportedSessionRequestException e) {
            this.reportLaunchFailure("launch.client.unsupported.session.type.error.message", e, null);
            return;
        } catch (final PrewarmNotRequiredException e) {
            this.reportLaunchFailure("launch.prewarm.not.required.error.message", e, null);
            return;
        } catch (final PrewarmNotSupportedException e) {
            this.reportLaunchFailure("launch.prewarm.not.supported.error.message", e, null);
            return;
        } catch (final MultiSessionException e) {
            this.reportLaunchFailure("launch.client.multisession.notallowed.error.message", e, null);
            return;
        } catch (final MachineSelectionNotAllowedException e) {
            this.reportLaunchFailure("launch.client.machineselection.notallowed.error.message", e, null);
            return;
        } catch (MachineNotFound e) {
            // The machine name from the exception fills the argument of the localized message.
            this.reportLaunchFailureWithArgs("launch.client.machineselection.machine.notfound.error.message", new String[]{e.getMachine()});
            return;
        } catch (NonDisconnectedSessionExistsException e) {
            this.reportLaunchFailureWithArgs("launch.client.machineselection.nondisconnected.session.error.message", new String[]{e.getMachine()});
            return;
        } catch (ServerNotAvailableException e) {
            this.reportLaunchFailureWithArgs("launch.client.machineselection.machine.notavailable.error.message", new String[]{e.getMachine()});
            return;
        } catch (SamlException e) {
            // The message depends on whether SAML is enabled at all; an assertion problem also
            // logs the cause at debug.
            if (!SamlLdapUtil.isSamlEnabled()) {
                this.reportLaunchFailure("launch.saml.disabled.error.message", e, null);
                return;
            }
            logger.debug("Problem determining assertion from SAML Auth", e);
            this.reportLaunchFailure("launch.saml.assertion.error.message", e, null);
            return;
        } catch (final AccessPathRestrictedException e) {
            this.reportLaunchFailure("launch.access.path.restricted.error.message", e, null);
            return;

        } catch (final WeakAuthTypeException e) {
            this.reportLaunchFailure("launch.weak.auth.type.error.message", e, null);
            return;

        } catch (final Exception e) {
            // The message goes to error level and the stack trace only to debug.
            logger.error("Unexpected exception on launching '{}': {}", launchId, e.getMessage());
            logger.debug("Unexpected exception on launching '{}'", launchId, e);
            this.reportLaunchFailure("launch.error.message", e, null);
            return;
		} finally {
			// Runs on every path. The pair is removed only when this request registered it and
			// both the context and launchId are available to rebuild the same key.
			final PAEContext paeContext = PAEContext.fromRequest(this.request);
			if (launchRegistered && (paeContext != null) && (launchId != null)) {
				// Cleared before removal, so a second run of this block on the same instance does
				// not remove the pair again.
				launchRegistered = false;
				DuplicateRequestChecker.getInstance().removeDesktopLaunch(new UserSidAndLaunchIdPair(paeContext.getUserSID(), launchId));
			}
		}
	}

	@Override
    public final boolean isAuthRequired() {
        return true;
    }

	/**
	 * Shortcut for failures that carry the subclass's generic launch error code.
	 */
	private void reportLaunchFailure(final String messageKey, final Exception e, final AgentResponse codifiedMessage) {
        this.reportErrorCodeFailure(this.getLaunchError(), messageKey, e, codifiedMessage);
    }

	/**
	 * Uses the fixed log text and leaves building the user message to setFailureResult.
	 */
	private void reportErrorCodeFailure(final ErrorCode errorCode, final String messageKey, final Exception e, final AgentResponse codifiedMessage) {
        String logMessage;

        logMessage = "failed launching connection: ";
        this.setFailureResult(errorCode, logMessage, messageKey, codifiedMessage);
    }

	/**
	 * Builds the bundle key as prefix.messageKey; with a prefix P and key
	 * launch.pool.empty.error.message it looks up P.launch.pool.empty.error.message in the
	 * "thinapp" bundle. It then replaces this.result with the failure.
	 */
	private void setFailureResult(final ErrorCode errorCode, final String logMessage, final String messageKey, final AgentResponse codifiedMessage) {

        final MessageBundle bundle = LocalizedMessageSource.getBundle(this.request, "thinapp");

        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getUserMsgIdPrefix()).append('.').append(messageKey);

        // The translated text is taken as the bundle returns it; no default is supplied here.
        final String transMessage = bundle.getMessage(buffer.toString());

        this.result = new Result(1, errorCode, logMessage, transMessage, codifiedMessage);
    }

	private void reportLaunchFailureWithArgs(final String messageKey, final String[] args) {
        this.setFailureResultWithArgs(this.getLaunchError(), messageKey, args);
    }

	/**
	 * Same as setFailureResult, but passes args into the bundle lookup for placeholder
	 * substitution and never attaches an AgentResponse.
	 */
	private void setFailureResultWithArgs(final ErrorCode errorCode, final String messageKey, final String[] args) {
        String logMessage;

        logMessage = "failed launching connection: ";
        final MessageBundle bundle = LocalizedMessageSource.getBundle(this.request, "thinapp");
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getUserMsgIdPrefix()).append('.').append(messageKey);
        final String transMessage = bundle.getMessage(buffer.toString(), args);
        this.result = new Result(1, errorCode, logMessage, transMessage, null);

    }

	/**
	 * Reads cs-enablerdslicensing from common configuration, treating an absent value as enabled.
	 */
	private boolean isRdsLicensingEnabled() {
        final CommonConfiguration configuration = CommonConfiguration.getCommonConfiguration();
        final boolean enabled = configuration.getBoolNvp("cs-enablerdslicensing", true);

        if (logger.isTraceEnabled()) {
            logger.trace("RDS licensing " + (enabled ? "enabled" : "disabled"));
        }

        return enabled;
    }

	/**
	 * Only the first element of each configured set is read, and Boolean.parseBoolean treats
	 * anything other than a case-insensitive "true" as false. The license is sent unless both
	 * settings are present and not true. For example, sendRdsLicense {"false"} with
	 * alwaysSendRdsLicense absent stays enabled, while {"false"} for both disables it.
	 */
	private boolean isRdsLicensingClientEnabled() {
        final CommonConfiguration configuration = CommonConfiguration.getCommonConfiguration();
        final Map<String, Set<String>> clientConfig = configuration.getClientConfig();

        // RDS licensing is enabled based on "sendRdsLicense" and "alwaysSendRdsLicense"
        // Both have default value of "true"
        boolean enabled = true;
        if(null != clientConfig) {

            boolean oldEnabled = true;
            boolean alwaysEnabled = true;

            final Set<String> oldClients = clientConfig.get("sendRdsLicense");
            final Set<String> alwaysClients = clientConfig.get("alwaysSendRdsLicense");

            if ((null != oldClients) && (oldClients.size() > 0)) {
                final String val = oldClients.iterator().next();
                oldEnabled = Boolean.parseBoolean(val);
            }

            if ((null != alwaysClients) && (alwaysClients.size() > 0)) {
                final String val = alwaysClients.iterator().next();
                alwaysEnabled = Boolean.parseBoolean(val);
            }
            enabled = oldEnabled || alwaysEnabled;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("RDS licensing for client " + (enabled ? "enabled" : "disabled"));
        }

        return enabled;
    }

    /**
     * Server setting that parseRequest's caller copies into the isTimingProfilerEventsEnabled
     * request attribute.
     */
    private boolean isTimingProfilerEventsEnabled() {
        final ServerConfiguration srvConfig = ServerConfiguration.getServerConfiguration();
        final boolean enabled = srvConfig.getTimingProfilerEventsEnabled();

        if (logger.isTraceEnabled()) {
            logger.trace("TimingProfiler events switch " + (enabled ? "enabled" : "disabled"));
        }

        return enabled;
    }

	/**
	 * A missing rds-license element is not an error and leaves rdsLicenseInfo uninitialized.
	 * Missing child elements are passed to initialize as null, and an IllegalArgumentException
	 * from it becomes an INVALID_CONTENT result and a false return.
	 */
	private boolean parseRdsLicense() {
        // Read RDS license element
        final Element rdsLicenseElement = this.messageElement.element("rds-license");
        if (null != rdsLicenseElement) {
            String clientId = null;
            String clientStore = null;
            String licenseData = null;

            final Element clientIdElement = rdsLicenseElement.element("client-id");
            if (null != clientIdElement) {
                clientId = clientIdElement.getTextTrim();
            }

            final Element clientStoreElement = rdsLicenseElement.element("client-store");
            if (null != clientStoreElement) {
                clientStore = clientStoreElement.getTextTrim();
            }

            final Element licenseDataElement = rdsLicenseElement.element("license-data");
            if (null != licenseDataElement) {
                licenseData = licenseDataElement.getTextTrim();
            }

            try {
                this.rdsLicenseInfo.initialize(clientId, clientStore, licenseData);
            } catch (final IllegalArgumentException e) {
                logger.error("invalid license info for rds-license: " + e.getMessage());
                this.result = new Result(ErrorCode.INVALID_CONTENT, "invalid license info for rds-license: ");
                return false;
            }
        }
        return true;
    }

	/**
	 * The result is stored in the HTTP session rather than the request, so it applies to later
	 * requests in that session; HttpServletRequest.getSession() creates a session when none
	 * exists.
	 */
	protected final void setThumbprintSupport()
    {
        // Collect values (supported by both client and broker).
        Set clientVal = collectMatchingValues(
                        "framework-channel-certificate-thumbprint-algorithms",
                        "algorithm",
                        supportedThumbprintAlgorithms);

        // Update session.
        this.request.getSession().setAttribute(
                        "ClientThumbprintSupport",
                        clientVal);
    }

	/**
	 * Forever application sessions (kept without time-out) are for the installed clients, which
	 * hold the broker session open themselves; a browser client (HTML Access or Chrome) does not
	 * get them, nor does a client that gave no type.
	 */
	protected final boolean supportsForeverSession(final String clientType) {
		// The test runs on the normalized type. If normalizeClientType yields "htmlaccess",
		// "chrome" or a blank value the result is false; for a type such as "windows" it is true.
		final String type = normalizeClientType(clientType);
		return StringUtils.isNotBlank(type) && !"htmlaccess".equals(type) && !"chrome".equals(type);
	}

	/**
	 * True only when the text is exactly "true" ignoring case; getText is not trimmed, so " true"
	 * with spaces gives false.
	 */
	protected boolean getPreWarm() {
        final Element dcn = getRequiredChildElement(request, messageElement, "prewarm");
        if (null != dcn){
            return "true".equalsIgnoreCase(dcn.getText());
        }
        return false;
    }

	/**
	 * Throws ClientBlockedException, undeclared thanks to SneakyThrows, when the client type or
	 * version is refused; processRequest2 turns it into a Result with the upgrade details. An
	 * empty or absent policy map skips every check.
	 */
	@SneakyThrows
	protected final void checkClientRestriction() {
        final PAEContext paeContext = PAEContext.fromRequest(this.request);
        boolean blockAdditionalClients = false;
        try {
            final CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
            final Map<String, RestrictedClientDataValue> clientRestrictionMap = commonConfig.getClientRestrictionPolicyMap();
            final String clientRestrictionMessage = commonConfig.getClientRestrictionMessage();
            final List<String> additionalClientTypes =  commonConfig.getAdditionalClientTypes();
            // Every check below, including the use of paeContext, happens only when a restriction
            // policy is configured.
            if (clientRestrictionMap != null && !clientRestrictionMap.isEmpty()) {

                // Lets the check run even before parseRequest filled clientInfo; the boolean from
                // populateEnvironmentInfo is not checked here.
                if (clientInfo == null) {
                    clientInfo = new HashMap();
                    populateEnvironmentInfo(clientInfo, this.request);
                }

                final String clientVersion = paeContext.getClientVersion(this.clientInfo);
                final String clientType = normalizeClientType((String) this.clientInfo.get("Type"));

                // blockadditionalclients is a flag entry in the same map, not a client type; it
                // decides whether clients without their own policy entry are refused.
                if (clientRestrictionMap.containsKey("blockadditionalclients")) {
                    blockAdditionalClients = clientRestrictionMap.get("blockadditionalclients")
                            .isBlockadditionalclients();
                }

                // With the type or version missing the client passes unless blocking is on. It is
                // then refused unless the type equals, after lowercasing, an entry in the
                // additional client types.
                if (StringUtils.isBlank(clientVersion) || StringUtils.isBlank(clientType)) {
                    logger.error("Missing client type or client version info from the client.");
                    if(blockAdditionalClients) {
                        boolean isClientTypeAvailable = false;
                        if( (clientType != null) && (additionalClientTypes != null) ) {
                            isClientTypeAvailable = additionalClientTypes.stream()
                                    .anyMatch(removedClientType -> removedClientType.toLowerCase().equals(clientType));
                        }
                        if (!isClientTypeAvailable)
                            throw new ClientBlockedException(getUserMsgIdPrefix() + "." + "launch.client.versionUnsupported.error.message",
                                    "Default Message : You are using an unsupported client type or version.", false);
                    }
                } else {
                    // A type with no policy entry passes when blocking is off. Otherwise it needs
                    // to be a substring of a lowercased additional or known type; for example
                    // "mac" passes because "mac" is contained in the lowercased "Mac".
                    if (!clientRestrictionMap.containsKey(clientType)) {
                        if (blockAdditionalClients) {
                            boolean isClientTypeAvailable = false;
                            if(additionalClientTypes != null) {
                                isClientTypeAvailable = additionalClientTypes.stream()
                                        .anyMatch(removedClientType -> removedClientType.toLowerCase().contains(clientType));
                            }
                            if (!isClientTypeAvailable) {
                                isClientTypeAvailable = knownClientTypes.stream()
                                        .anyMatch(displayClientType -> displayClientType.toLowerCase().contains(clientType));
                            }
                            if (!isClientTypeAvailable)
                                throw new ClientBlockedException(getUserMsgIdPrefix() + "." + "launch.client.versionUnsupported.error.message",
                                        "Default Message : You are using an unsupported client type or version.", false);
                        }
                    } else {
                        // Upgrade URL and checksum values go into the session before the version
                        // test, so they are stored even for a client that passes.
                        final RestrictedClientDataValue clientRestrictData = clientRestrictionMap.get(clientType);
                        String minVersion = clientRestrictData.getVersion();
                        final Set<String> blockedVersions = clientRestrictData.getBlockSpecificVersions();
                        final String clientUpgradeURL = clientRestrictData.getClientUpgradeURL();
                        this.request.getSession().setAttribute("clientUpgradeURL", clientUpgradeURL);
                        final String checksum = clientRestrictData.getChecksum();
                        this.request.getSession().setAttribute("checksum",checksum);
                        final String checksumType = clientRestrictData.getChecksumType();
                        this.request.getSession().setAttribute("checksumType",checksumType);

                        // Blocked when compareVersions reports the client below a non-blank
                        // minVersion, or equal to any blocked version. For example, client 7.5
                        // against minimum 8.0 compares below zero and is refused.
                        if ((!StringUtils.isBlank(minVersion) && Utils.compareVersions(clientVersion, minVersion) < 0)
                                || (blockedVersions != null && blockedVersions.stream().anyMatch(version -> {
                                    if (Utils.compareVersions(clientVersion, version) == 0) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }))) {
                            // The event is sent before the exception, so a refused launch is
                            // recorded even though the launch stops here.
                            sendClientRestrictionEvent(this.clientInfo, paeContext, EventType.CLIENT_VERSION_NOT_SUPPORTED);
                            // A configured restriction message replaces the default English text
                            // in the thrown exception.
                            if (!StringUtils.isBlank(clientRestrictionMessage))
                                throw new ClientBlockedException(getUserMsgIdPrefix() + "." + "launch.client.versionBlocked.error.message",
                                        clientRestrictionMessage, true, clientUpgradeURL, checksum, checksumType);
                            else
                                throw new ClientBlockedException(getUserMsgIdPrefix() + "." + "launch.client.versionBlocked.error.message",
                                        "Default Message : This client version is no longer supported. Please upgrade to the latest version.", false, clientUpgradeURL, checksum, checksumType);
                        }
                    }
                }

            }
        } catch (final NumberFormatException nfe) {
            // A NumberFormatException anywhere in the check is logged and refuses the client only
            // if blockAdditionalClients was already set true before the failure.
            logger.error("Client version not configured properly." + nfe.getMessage());
            if(blockAdditionalClients)
                throw new ClientBlockedException(getUserMsgIdPrefix() + "." + "launch.client.versionUnsupported.error.message",
                        "Default Message : You are using an unsupported client type or version.", false);
        }
    }

}
