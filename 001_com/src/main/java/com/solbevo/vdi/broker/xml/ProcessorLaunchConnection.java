package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.NotEntitledException;
import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

/**
 * A parent class for workflows where a user is trying to launch a desktop or application.
 */

public abstract class ProcessorLaunchConnection extends AbstractConnectionProcessor {
	private static final Logger logger = Logger.getLogger(ProcessorLaunchConnection.class);

	/**
	 * Checks that the launch item matches the entitlement resolved from the SAML artifact. Throws
	 * SamlException or NotEntitledException when it does not.
	 */
	protected final void parseRdsLicense() throws SamlException, NotEntitledException {
		PAEContext ctx = PAEContext.fromRequest(request);
		if (!ctx.isWorkspaceoneModeEnabledClient()) {
			throw new SamlException("WorkspaceOne feature required but client hasn't indicated it's available");
		}
		String samlArtifactID = SamlUtil.getArtifactId(getRequiredArgument(request, "saml-artifact"));
		String entitlementID = null;

		// The cached first-launch entitlement is used only when the artifact is absent or equals
		// the cached artifact. A different artifact is resolved below.
		if (ctx.getFirstSAMLArtifactID() != null) {
			if (samlArtifactID == null || samlArtifactID.equals(ctx.getFirstSAMLArtifactID())) {
				// First launch, reuse cached entitlement ID
				logger.debug("First launch after WS1 login: using cached entitlementID. User: {}", ctx.getUser());
				entitlementID = ctx.getEntitlementID();
			}
			// Always clear cache after first launch (success or mismatch)
			ctx.setFirstSAMLArtifactID(null);
		} else if (samlArtifactID == null) {
			// Subsequent launch but both samlArtifactID and cache are gone
			logger.warn("Subsequent WS1 launch without saml-artifact. First-launch cache already consumed. User: {}, LaunchItem: {}", ctx.getUser(), this.launchId);
			// With no cache left and no artifact, there is nothing to check the launch against.
			throw new SamlException("Saml artifact ID missing");
		}

		// If we have an artifact ID, always resolve it for validation
		if (entitlementID == null && samlArtifactID != null) {
			// Second launch or later: resolve the artifact ID
			logger.debug("Subsequent launch: resolving saml-artifact. User: {}", ctx.getUser());
			try {
				Map<String, Boolean> additionalAttributes = new HashMap<>();
				additionalAttributes.put("desktopDN", false);//NOSONAR
				Map<String, String> attributes = Utils.resolveArtifactAttributes(samlArtifactID, ctx, additionalAttributes);
				// An empty attribute map leaves entitlementID null, which fails the match below.
				entitlementID = attributes.isEmpty() ? null : attributes.get("desktopDN");
			} catch (Exception e) {
				// Any resolution failure is reported as a SamlException with the cause attached.
				throw new SamlException(String.format("Unable to resolve samlArtifactID : %s in workspaceone mode", samlArtifactID), e);
			}
		}

		// A null entitlementID never matches, so a launch that resolves no entitlement is
		// rejected. The comparison ignores case.
		if (!this.launchId.equalsIgnoreCase(entitlementID)) {
			// The resolved entitlement ID differs from the one requested by the client
			throw new NotEntitledException("Horizon pod entitlement ID returned by saml authenticator does not match the entitlement ID requested by the client");
		}
	}
}
