/*
 * Serves as the shared base for XML message processors: processRequest checks the caller's
 * authentication state, applies the signing check, and only then wraps the subclass's
 * processRequest2 between the compatibility processing and tests, finally adding user and session
 * attributes to the timing profile. Each instance holds one request's state: the Result, a halted
 * flag and a map of servlet request attributes that subclasses fill and the caller reads back. The
 * getRequired* helpers share one pattern: on a missing or blank value they set result to
 * MISSING_CONTENT and return null, so callers must check for null before going on. Further helpers
 * parse param lists, fill in environment information, and warn or block clients by version policy.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.ClientBlockedException;
import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.LinkedModeDesktopsHandler;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.broker.filters.LmvConfiguration;
import com.solbevo.vdi.broker.filters.RestrictedClientDataValue;
import com.solbevo.vdi.broker.xml.compatibility.CompatibilityManager;
import com.solbevo.vdi.broker.xml.compatibility.XmlCompatibilityException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.AuthenticationTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.AuthorizationFilter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class AbstractProcessor implements XmlMessageProcessor {
    protected static final Logger logger = Logger.getLogger(AbstractProcessor.class);
    private static final EventLogger eventLogger = new EventLogger();
    private String messageName;
    protected Element messageElement;
    /**
     * Stays null until a branch of processRequest, a helper or the subclass sets it; isCompleted
     * and isBrokerSessionInvalidated both read null as "no error".
     */
    protected Result result;
    /**
     * Set to true only for a disabled broker, a failed signing check or an unsupported client
     * version; the flag never goes back to false.
     */
    protected boolean requestProcessingHalted = false;
    /**
     * Filled by subclasses, and by checkClientRestrictions with the warning keys, for the caller
     * to pick up through getServletRequestAttributes.
     */
    protected Map servletRequestAttributes = new HashMap();
    /**
     * The abstract getter runs during construction of this base class, before any field
     * initializer of the subclass, so an override must not depend on subclass fields; a null
     * profiler just skips the timing block in processRequest.
     */
    private AbstractSimpleXmlProcessorTimingProfiler timingProfiler = getSimpleTimingProfiler();
    /**
     * One random UUID per processor instance, handed to the timing profiler as its action id.
     */
    private final String actionId = UUID.randomUUID().toString();

    protected abstract void processRequest2(HttpServletRequest request);

    protected abstract AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler();

    /**
     * Subclasses override this to report a failed signature; it is checked after the auth switch
     * and overrides whatever result that switch chose.
     */
    protected boolean isSigningValidationFailed(HttpServletRequest request) {
        return false;
    }

    @Override
    public String getMessageName() {
        return this.messageName;
    }

    @Override
    public void setMessageName(String messageName2) {
        this.messageName = messageName2;
    }

    @Override
    public Result getResult() {
        return this.result;
    }

    @Override
    public void setResult(Result result2) {
        this.result = result2;
    }

    @Override
    public void setElement(Element element) {
        this.messageElement = element;
    }

    @Override
    public boolean isRequestProcessingHalted() {
        return this.requestProcessingHalted;
    }

    @Override
    public boolean isBrokerSessionInvalidated() {
        // True when the result is AUTHENTICATION_FAILED, AUTHENTICATION_FAILED_EXPIRED or
        // NOT_AUTHENTICATED, the three codes isAuthError checks.
        return isAuthError();
    }

    @Override
    public final boolean isCompleted() {
        // Only an error result with NOT_AUTHENTICATED counts; a null result, a success or any
        // other error code gives false.
        if (this.result == null || !this.result.isError()) {
            return false;
        }
        if (ErrorCode.NOT_AUTHENTICATED != this.result.getErrorCode()) {
            return false;
        }
        return true;
    }

    @Override
    public void processRequest(HttpServletRequest request) {
        boolean doProcess = false;
        // Every branch except the two that fall through to NOTNEEDED sets a Result and leaves
        // doProcess false, so processRequest2 runs only for an unlocked authenticated request or
        // one that needs no authentication.
        switch (Utils.getAuthState(this.messageName, request, hasPaeContext(request), isAuthRequired())) {
            case AUTHENTICATED:
                // A locked session takes nothing but its status and logout until it is unlocked.
                if (isAuthRequired() && PAEContext.fromRequest(request).isLocked() && !(this instanceof ProcessorLogout || this instanceof ProcessorAuthenticationStatus)) {
                    this.result = new Result(ErrorCode.NOT_ALLOWED, "session is locked - unlock it with the user's password");
                    break;
                }
            // An authenticated, unlocked request (or one the lock does not apply to) falls through
            // from the case above into this one.
            case NOTNEEDED:
                doProcess = true;
                break;
            case AUTHENTICATION_FAILED:
                this.result = new Result(ErrorCode.AUTHENTICATION_FAILED, "Authentication failure");
                break;
            case REQUIRED:
                this.result = new Result(ErrorCode.NOT_AUTHENTICATED, "request requires authenticated session");
                break;
            case INCOMPLETE:
                // A false return from setLoginForm means no gateway session could be set up,
                // reported as a tunnel error; otherwise the client is told to finish logging in.
                if (!AuthorizationFilter.setLoginForm(request)) {
                    this.result = new Result(ErrorCode.TUNNEL_ERROR, "no more gateway sessions are available");
                    break;
                } else {
                    this.result = new Result(ErrorCode.NOT_AUTHENTICATED, "authentication not yet complete");
                    break;
                }
            case EXPIRED:
                this.result = new Result(ErrorCode.NOT_AUTHENTICATED, "not authenticated on this server - session timed out?");
                break;
            case NOT_EXTENDED:
                this.result = new Result(ErrorCode.NOT_ALLOWED, "your horizon session has timed out, request requires new authenticated session.");
                break;
            default:
                // Any state not named above lands here; the third argument is the request
                // attribute "message", and processing is halted.
                this.result = new Result(ErrorCode.BROKER_DISABLED, "broker is disabled - try another",
                        (String) request.getAttribute("message"));
                this.requestProcessingHalted = true;
                break;
        }
        // Runs even when the switch already produced an error, so a signing failure replaces that
        // result and halts processing.
        if (isSigningValidationFailed(request)) {
            MessageBundle messageBundle = LocalizedMessageSource.getBundle(request, "auth");
            this.result = new Result(ErrorCode.SIGNING_FAILED, "Signing validation failed",
                    messageBundle.getMessage((String) request.getAttribute("failureNoticeKey")));
            doProcess = false;
            this.requestProcessingHalted = true;
        }
        if (doProcess) {
            try {
                // the compatibility checks may throw this without declaring it
                if (false) {
                    throw (XmlCompatibilityException) null;
                }
                // Compatibility processing runs before the subclass handler and runAllTests after
                // it, so a version problem found at either point replaces the handler's own
                // result.
                CompatibilityManager.process(request, this);
                processRequest2(request);
                CompatibilityManager.runAllTests(request, this);
            } catch (XmlCompatibilityException e) {
                MessageBundle messageBundle2 = LocalizedMessageSource.getDefaultBundle(request);
                this.result = new Result(ErrorCode.UNSUPPORTED_VERSION, e.getMessage(), messageBundle2.getMessageOrDefault("xml.version.unsupported.configuration",
                        "Your View Client Version is not supported by this View Server's configuration. Please upgrade your View Client"));
                this.requestProcessingHalted = true;
            }
        }
        if (this.timingProfiler != null) {
            PAEContext paeContext = PAEContext.fromRequest(request);
            this.timingProfiler.setActionId(getActionId());
            this.timingProfiler.addAttrib(EventAttribute.PROP_BROKER_NAME, WinAuthUtils.getNetBIOSComputerName());
            this.timingProfiler.addAttrib(EventAttribute.PROP_BROKER_SESSION_ID, FilterUtils.getPublicIdFromRequest(request));
            // Tracks whether a user identity was added; the SID and DN can both be added, the
            // display name only when neither was.
            boolean eventLogged = false;
            if (paeContext != null) {
                String userSID = paeContext.getUserSID();
                if (userSID != null && !userSID.isEmpty()) {
                    this.timingProfiler.addAttrib(EventAttribute.PROP_USER_SID, userSID);
                    eventLogged = true;
                }
                String userDN = paeContext.getUserDN();
                if (userDN != null && !userDN.isEmpty()) {
                    this.timingProfiler.addAttrib(EventAttribute.PROP_USER_DN, userDN);
                    eventLogged = true;
                }
                if (!eventLogged) {
                    String userDisplay = paeContext.getUser();
                    if (userDisplay != null && !userDisplay.isEmpty()) {
                        this.timingProfiler.addAttrib(EventAttribute.PROP_USER_DISPLAY, userDisplay);
                        eventLogged = true;
                    }
                }
            }
            // The securIDUser request attribute is used only when the context gave no SID, DN or
            // display name, or when there is no context at all.
            if (!eventLogged) {
                String securIDUser = (String) request.getAttribute("securIDUser");
                if (securIDUser != null && !securIDUser.isEmpty()) {
                    this.timingProfiler.addAttrib(EventAttribute.PROP_USER_DISPLAY, securIDUser);
                }
            }
            // The profile is completed against the authentication profiler stored on the request,
            // whether or not the request was processed.
            this.timingProfiler.complete((AuthenticationTimingProfiler) request
                    .getAttribute(AuthenticationTimingProfiler.HTTP_REQ_ATTRIBUTE_NAME));
        }
    }

    @Override
    public Map getServletRequestAttributes() {
        return this.servletRequestAttributes;
    }

    protected boolean hasPaeContext(HttpServletRequest request) {
        return PAEContext.fromRequest(request) != null;
    }

    protected final Element getRequiredChildElement(HttpServletRequest request, Element element, String name) {
        // Returns null and sets result to MISSING_CONTENT when the child is absent; the caller
        // must stop on null.
        Element el = element.element(name);
        if (el == null) {
            MessageBundle messageBundle = LocalizedMessageSource.getDefaultBundle(request);
            this.result = new Result(ErrorCode.MISSING_CONTENT, "Missing child element from arguments: " + name,
                    messageBundle.getMessageOrDefault("xml.invalid.arguments",
                            "Your client passed invalid arguments to the server. Please contact your administrator."));
        }
        return el;
    }

    protected final List getRequiredChildElements(HttpServletRequest request, Element element, String name) {
        List lel = element.elements(name);
        // An empty list is turned into null so callers treat "no matching children" the same as a
        // missing element.
        if (lel.size() == 0) {
            lel = null;
        }
        if (lel == null) {
            MessageBundle messageBundle = LocalizedMessageSource.getDefaultBundle(request);
            this.result = new Result(ErrorCode.MISSING_CONTENT, "Missing child elements from arguments: " + name,
                    messageBundle.getMessageOrDefault("xml.invalid.arguments",
                            "Your client passed invalid arguments to the server. Please contact your administrator."));
        }
        return lel;
    }

    protected final String getRequiredArgument(HttpServletRequest request, String name) {
        return getRequiredArgumentFrom(request, this.messageElement, name);
    }

    protected final String getRequiredArgumentFrom(HttpServletRequest request, Element element, String name) {
        // Blank or whitespace-only text counts as missing, because getElementText returns null for
        // it.
        String value = getElementText(element, name);
        if (value == null) {
            MessageBundle messageBundle = LocalizedMessageSource.getDefaultBundle(request);
            this.result = new Result(ErrorCode.MISSING_CONTENT, "Missing argument: " + name,
                    messageBundle.getMessageOrDefault("xml.invalid.arguments",
                            "Your client passed invalid arguments to the server. Please contact your administrator."));
        }
        return value;
    }

    protected static String getElementText(Element parentElement, String elName) {
        String value = null;
        Element el = parentElement.element(elName);
        if (el != null) {
            // Trimmed text is returned; for example "  abc " gives "abc", and "   " gives null.
            String trimmedValue = el.getTextTrim();
            if (StringUtils.isNotBlank(trimmedValue)) {
                value = trimmedValue;
            }
        }
        return value;
    }

    protected final String getRequiredAttribute(HttpServletRequest request, Element element, String name) {
        // Follows the same null-plus-MISSING_CONTENT pattern as getRequiredArgumentFrom, with
        // trimming and blank checks done in getAttributeValue.
        String value = getAttributeValue(element, name);
        if (value == null) {
            MessageBundle messageBundle = LocalizedMessageSource.getDefaultBundle(request);
            this.result = new Result(ErrorCode.MISSING_CONTENT, "Missing attribute from argument: " + name,
                    messageBundle.getMessageOrDefault("xml.invalid.arguments",
                            "Your client passed invalid arguments to the server. Please contact your administrator."));
        }
        return value;
    }

    protected static String getAttributeValue(Element element, String name) {
        String value = null;
        Attribute attr = element.attribute(name);
        if (attr != null) {
            String trimmedValue = attr.getValue().trim();
            if (StringUtils.isNotBlank(trimmedValue)) {
                value = trimmedValue;
            }
        }
        return value;
    }

    protected static Result createResult(HttpServletRequest request, ErrorCode errorCode, String plainError,
            String i18nBundleName, String i18nMessageKey) {
        // Unlike the helpers above, this looks up the key with getMessage and no default text, in
        // the named bundle.
        MessageBundle messageBundle = LocalizedMessageSource.getBundle(request, i18nBundleName);
        return new Result(errorCode, plainError, messageBundle.getMessage(i18nMessageKey));
    }

    public String getJspFolderName() {
        return null;
    }

    @Override
    public String getJspFolderPrefix() {
        // For example a folder name "admin" gives "admin/", and the default null gives "", so
        // callers can always prepend the result to a page name.
        String folderName = getJspFolderName();
        if (folderName == null) {
            return "";
        }
        return String.valueOf(folderName) + "/";
    }

    /**
     * Builds a map from each param's trimmed name to its values joined by commas; a param without
     * a name or without a values element is skipped, and a later duplicate name overwrites the
     * earlier one.
     */
    public static Map parseParams(Element element) {
        Map<String, String> params = new HashMap();
        if (element != null) {
            for (Object obj : element.elements("param")) {
                Element paramEl = (Element) obj;
                Element nameEl = paramEl.element("name");
                Element valEl = paramEl.element("values");
                StringBuilder sb = null;
                if (valEl != null) {
                    List valueElements = valEl.elements("value");
                    if (valueElements != null) {
                        sb = new StringBuilder();
                        for (Object valueObj : valueElements) {
                            Element val1 = (Element) valueObj;
                            // The identity test against the first element puts a comma before
                            // every value but the first; for example values "x" and "y" give
                            // "x,y", and an empty values element gives "".
                            if (valueObj != valueElements.get(0)) {
                                sb.append(",");
                            }
                            sb.append(val1.getText());
                        }
                    }
                }
                if (!(nameEl == null || sb == null)) {
                    params.put(nameEl.getTextTrim(), sb.toString());
                }
            }
        }
        return params;
    }

    private boolean isAuthError() {
        if (this.result != null && this.result.isError()) {
            ErrorCode ec = this.result.getErrorCode();
            if (ec == ErrorCode.AUTHENTICATION_FAILED || ec == ErrorCode.AUTHENTICATION_FAILED_EXPIRED
                    || ec == ErrorCode.NOT_AUTHENTICATED) {
                return true;
            }
        }
        return false;
    }

    protected DesktopsHandler createDesktopsHandler(HttpServletRequest request) {
        DesktopsHandler deskstopHandler;
        LmvConfiguration config = LmvConfiguration.getLmvConfiguration();
        try {
            // The linked-mode handler is used only when both the common and the server switches of
            // the linked-mode configuration are on.
            if (config.isCommonEnabled() && config.isServerEnabled()) {
                deskstopHandler = new LinkedModeDesktopsHandler(request);
            } else {
                deskstopHandler = new DesktopsHandler(request);
            }
            return deskstopHandler;
        } catch (Exception e) {
            // The failure is logged, the message at error level and the stack trace at debug
            // level, and then rethrown unchanged to the caller.
            logger.error(String.valueOf(getClass().getSimpleName()) + ": Problem creating DesktopsHandler: "
                    + e.getMessage());
            logger.debug(String.valueOf(getClass().getSimpleName()) + ": Problem creating DesktopsHandler", e);
            throw e;
        }
    }

    protected final Set collectMatchingValues(String parentElementName, String childElementName,
            Collection candidateValues) {
        // Returns the trimmed child texts that appear in candidateValues, with duplicates
        // collapsed; for example children "a","b","a" with candidates {a,c} give {a}.
        Set<String> selectedValues = null;
        Element parentEl = this.messageElement.element(parentElementName);
        if (parentEl != null) {
            List childElements = parentEl.elements(childElementName);
            if (!(childElements == null || childElements.isEmpty())) {
                for (Object obj : childElements) {
                    Element e = (Element) obj;
                    String selectedValue = e.getTextTrim();
                    if (candidateValues.contains(selectedValue)) {
                        if (selectedValues == null) {
                            selectedValues = new HashSet<>();
                        }
                        selectedValues.add(selectedValue);
                    }
                }
            }
        }
        if (selectedValues == null) {
            // The empty set returned here is immutable, so callers must not add to the result when
            // nothing matched.
            return Collections.emptySet();
        }
        return selectedValues;
    }

    public String getActionId() {
        return this.actionId;
    }

    protected final boolean populateEnvironmentInfo(Map env, HttpServletRequest request) {
        Element einfo = this.messageElement.element("environment-information");
        if (einfo != null) {
            Iterator iter = einfo.elements("info").iterator();
            while (iter.hasNext()) {
                Element node = (Element) iter.next();
                String key = node.attributeValue("name");
                String value = node.getText();
                // A blank name stops the loop and returns false with MISSING_CONTENT; entries
                // already copied into env stay there.
                if (StringUtils.isBlank(key)) {
                    logger.warn("missing name attribute for info");
                    this.result = new Result(ErrorCode.MISSING_CONTENT, "missing name attribute for info");
                    return false;
                }
                env.put(key, value);
            }
        }
        if (StringUtils.isEmpty((String) env.get("IP_Address")) || ((String) env.get("IP_Address")).trim().equals("0.0.0.0")) {
            try {
                String peAddress = PAEContext.fromRequest(request).getPeerAddress(0);
                if (!"unknown".equals(peAddress)) {
                    env.put("IP_Address", peAddress);
                } else {
                    logger.warn("Could not populate ip address - Unknown IP Address.");
                }
            } catch (Exception e) {
                logger.warn("Could not populate ip address - {}.", new Object[] { e.getMessage() });
            }
        }
        // A name is generated only when the client sent no Machine_Name and an IP address is
        // known; in every other case the map is left as it is.
        if (!StringUtils.isEmpty((String) env.get("Machine_Name")) || StringUtils.isEmpty((String) env.get("IP_Address"))) {
            return true;
        }
        String address = (String) env.get("IP_Address");
        String postfix = "UKN";
        String userAgent = request.getHeader("User-Agent");
        if (!StringUtils.isEmpty(userAgent)) {
            String uaLower = userAgent.toLowerCase();
            // Order matters because user agents overlap: Edge and Opera agents also contain
            // "chrome", Chrome contains "applewebkit", and many agents contain "gecko", so the
            // more specific tokens are tested first.
            if (uaLower.indexOf("android") >= 0) {
                postfix = "An";
            } else if (uaLower.indexOf("iemobile") >= 0) {
                postfix = "IEM";
            } else if (uaLower.indexOf("iphone") >= 0 || uaLower.indexOf("ipad") >= 0) {
                postfix = "IOS";
            } else if (uaLower.indexOf("edge") >= 0) {
                postfix = "Edge";
            } else if (uaLower.indexOf("msie") >= 0 || uaLower.indexOf("trident") >= 0) {
                postfix = "IE";
            } else if (uaLower.indexOf("cros") >= 0) {
                postfix = "CRX";
            } else if (uaLower.indexOf("opera") >= 0 || uaLower.indexOf("opr") >= 0) {
                postfix = "Op";
            } else if (uaLower.indexOf("chrome") >= 0) {
                postfix = "Chr";
            } else if (uaLower.indexOf("applewebkit") >= 0) {
                postfix = "Saf";
            } else if (uaLower.indexOf("gecko") >= 0) {
                postfix = "FF";
            } else if (uaLower.indexOf("tizen") < 0 || uaLower.indexOf("smart-tv") < 0
                    || uaLower.indexOf("samsungbrowser") < 0) {
                postfix = "UKN";
            } else {
                postfix = "STV";
            }
        }
        env.put("Machine_Name", String.valueOf(address.replace('.', '-')) + "-" + postfix);
        return true;
    }

    protected final void checkClientRestrictions(HttpServletRequest request, Map clientInfo, PAEContext paeContext) {
        try {
            CommonConfiguration config = CommonConfiguration.getCommonConfiguration();
            Map clientRestrictionPolicyMap = config.getClientRestrictionPolicyMap();
            // With no policy configured the method returns at once and neither warns nor blocks.
            if (clientRestrictionPolicyMap != null && !clientRestrictionPolicyMap.isEmpty()) {
                final String clientVersion = paeContext.getClientVersion(clientInfo);
                String clientType = normalizeClientType((String) clientInfo.get("Type"));
                // A client that leaves out its type or version is only logged and is let through.
                if (StringUtils.isBlank(clientVersion) || StringUtils.isBlank(clientType)) {
                    logger.error("Missing client type or client version info from the client.");
                    return;
                }
                if (clientRestrictionPolicyMap.containsKey(clientType)) {
                    RestrictedClientDataValue restrictedClientData = (RestrictedClientDataValue) clientRestrictionPolicyMap
                            .get(clientType);
                    Set<String> warnSpecificVersions = restrictedClientData.getWarnSpecificVersions();
                    Set<String> blockSpecificVersions = restrictedClientData.getBlockSpecificVersions();
                    // The warning is tested first, so a version listed in both sets gets only the
                    // warning and is never blocked.
                    if (warnSpecificVersions != null && warnSpecificVersions.stream().anyMatch(
                            version -> Utils.compareVersions(clientVersion, version) == 0)) {
                        sendClientRestrictionEvent(clientInfo, paeContext,
                                EventType.CLIENT_VERSION_NOT_RECOMMENDED);
                        String warningMessage = config.getClientRestrictionWarningMessage();
                        if (StringUtils.isBlank(warningMessage)) {
                            warningMessage = LocalizedMessageSource.getBundle(request, "thinapp").getMessageOrDefault(
                                    "thinapp.client.warning.message",
                                    "Default Message : This client version is not recommended. Please upgrade to the latest version.");
                        }
                        logger.debug("Warning message for client users: {}", new Object[] { warningMessage });
                        // These keys tell the caller to show the warning, with the upgrade URL and
                        // checksum details of the policy entry for this client type.
                        this.servletRequestAttributes.put("warningMessageRequired", (Object) true);
                        this.servletRequestAttributes.put("warningMessage", warningMessage);
                        String clientUpgradeURL = restrictedClientData.getClientUpgradeURL();
                        String checkSum = restrictedClientData.getChecksum();
                        String checksumType = restrictedClientData.getChecksumType();
                        this.servletRequestAttributes.put("clientUpgradeURL", clientUpgradeURL);
                        this.servletRequestAttributes.put("checksum", checkSum);
                        this.servletRequestAttributes.put("checksumType", checksumType);
                    } else if (blockSpecificVersions != null && blockSpecificVersions.stream().anyMatch(
                            version -> Utils.compareVersions(clientVersion, version) == 0)
                            && !config.getBoolNvp("cs-showentitlementsforblockedclient", false)) {
                        throw new ClientBlockedException(
                                "thinapp.launch.client.versionUnsupported.error.message",
                                "You are using an unsupported client version.", false);
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable, including the ClientBlockedException above, is rethrown as it is,
            // without being wrapped.
            throw sneakyThrow(t);
        }
    }

    protected final void sendClientRestrictionEvent(Map clientInfo, PAEContext paeContext,
            EventType clientVersionNotRecommended) {
        // The flag on the PAEContext makes the event go out at most once per context, however many
        // requests hit the warning.
        if (!paeContext.getClientRestrictionEventGenerated()) {
            Event clientRestrictionEvent = eventLogger.create(clientVersionNotRecommended);
            clientRestrictionEvent.put(EventAttribute.PROP_CLIENT_TYPE, normalizeClientType((String) clientInfo.get("Type")));
            clientRestrictionEvent.put(EventAttribute.PROP_CLIENT_VERSION,
                    (Object) paeContext.getClientVersion(clientInfo));
            clientRestrictionEvent.put(EventAttribute.PROP_CLIENT_IP_ADDRESS,
                    clientInfo.get("IP_Address"));
            clientRestrictionEvent.put(EventAttribute.PROP_USER_DISPLAY,
                    (Object) String.join("\\", paeContext.getDomain(), paeContext.getUser()));
            eventLogger.send(clientRestrictionEvent);
            paeContext.setClientRestrictionEventGenerated(true);
        }
    }

    protected static String normalizeClientType(String clientType) {
        // Null passes through; for example " Windows " gives "windows", and any type containing
        // "chrome" becomes just "chrome".
        if (clientType == null) {
            return clientType;
        }
        String classicTypeThidded = clientType.toLowerCase();
        if (classicTypeThidded.contains("chrome")) {
            return "chrome";
        }
        return classicTypeThidded.trim();
    }

    protected final boolean isSupportedPlatform(String clientType) {
        String clientType2 = normalizeClientType(clientType);
        // Only the normalized types "windows" and "linux" count as supported; null and every other
        // type give false.
        return "windows".equals(clientType2) || "linux".equals(clientType2);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the throwable leaves as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so their own method
        // still ends in a throw.
        throw (T) thrown;
    }
}
