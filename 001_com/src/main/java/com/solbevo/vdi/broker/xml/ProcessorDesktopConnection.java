/*
 * Launches a desktop, or starts a shadow session, for an authenticated client as the desktop
 * variant of the launch processor. doLaunch checks client restrictions and rejects unauthenticated
 * access and duplicate requests. It then either starts the shadow session named by
 * shadowSessionId, or launches the desktop under a DesktopLaunchTimingProfiler and puts the
 * connection data into the response attributes. Signing validation fails only when the request
 * explicitly carries hasValidSignature false.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.NotEntitledException;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.broker.DesktopLaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ProcessorDesktopConnection extends ProcessorLaunchConnection {
    private static final Logger logger = Logger.getLogger(ProcessorDesktopConnection.class);

    @Override
    protected ErrorCode getLaunchError() {
        return ErrorCode.DESKTOP_LAUNCH_ERROR;
    }

    @Override
    protected String getUserMsgIdPrefix() {
        return "thinapp";
    }

    @Override
    protected String getLaunchIdName() {
        return "desktop-id";
    }

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    @SneakyThrows
    protected final void doLaunch() {
        PAEContext paeContext = PAEContext.fromRequest(this.request);
        // Client restriction is checked before the access type, so it applies to unauthenticated
        // users as well.
        this.checkClientRestriction();
        if (paeContext.isUnauthenticatedAccess()) {
            logger.error("Desktop connection is not supported for unauthenticated access user: " + paeContext.getLoginUpn());
            throw new NotEntitledException("Desktop connection is not supported for unauthenticated access user");
        } else {
            // Duplicate launches are rejected before any attribute is set or any launch work
            // starts.
            this.rejectDuplicateRequest(paeContext);
            this.request.setAttribute("clientRequestProtocol", this.protocolInfo);
            // The shadow path needs both client shadow-session support and a non-blank
            // shadowSessionId; otherwise a normal launch runs, even if an id was sent.
            if (Utils.hasShadowSessionSupport(this.request) && StringUtils.isNotBlank(this.shadowSessionId)) {
                Map shadowSession = this.desktopsHandler.startShadowSession(this.shadowSessionId);
                this.servletRequestAttributes.put("shadowSessionsRequested", "true");
                this.servletRequestAttributes.put("shadowSessionConnection", shadowSession);
            } else {
                DesktopLaunchTimingProfiler desktopLaunchTimingProfiler = new DesktopLaunchTimingProfiler();
                // Timing starts before the RDS license and thumbprint steps, so they count toward
                // launch time; an exception from launchDesktop skips endLaunchTiming.
                this.startLaunchTiming(desktopLaunchTimingProfiler);
                SamlLdapConfiguration config = SamlUtil.getSamlConfiguration();
                // The RDS license is parsed only when Workspace ONE is enabled and SAML
                // authentication is dynamic for this context.
                if (config.isWorkspaceOneEnabled() && paeContext.isSamlAuthDynamic()) {
                    this.parseRdsLicense();
                }

                this.setThumbprintSupport();
                Map connData =
                        this.desktopsHandler.launchDesktop(this.launchId, this.clientInfo,
                                desktopLaunchTimingProfiler, this.getPreWarm(), this.machineName);
                // Counts launches per server protocol, taken from the serverProtocol entry of the
                // connection data.
                CEIP.getDesktopProtocolPerf().incrementCount((String)connData.get("serverProtocol"));
                this.servletRequestAttributes.put("desktopConnection", connData);
                this.endLaunchTiming(desktopLaunchTimingProfiler);
            }
        }
    }

    @Override
    protected final boolean isSigningValidationFailed(HttpServletRequest request) {
        // BooleanUtils.isFalse is false for null, so a missing hasValidSignature attribute does
        // not count as a failed validation.
        return BooleanUtils.isFalse((Boolean)request.getAttribute("hasValidSignature"));
    }
}
