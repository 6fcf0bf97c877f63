/*
 * Returns a pod's encryption public keys without requiring authentication. The request is refused
 * with NOT_ALLOWED unless linked mode is enabled or JWT authentication is operable. In linked mode
 * the trimmed pod id is looked up in the topology first. If linked mode is off, or the topology
 * has no such pod, the keys come from the JWT authenticator, provided it is operable. The pod id
 * and key set are passed on through servletRequestAttributes.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Returns the public keys of a pod, taken from the Cloud Pod Architecture topology or from the JWT authenticator.
 */
public class ProcessorPublicInfo extends AbstractProcessor {

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return null;
    }

    @Override
    public final boolean isAuthRequired() {
        return false;
    }

    @Override
    protected final void processRequest2(final HttpServletRequest request) {
        LinkedModeUtils linkedModeUtils = LinkedModeUtils.getInstance();
        boolean isLinkedMode = linkedModeUtils.isLMVEnabled();
        if (!isLinkedMode && !JwtLdapConfig.getInstance().isJwtAuthOperable()) {
            result = new Result(ErrorCode.NOT_ALLOWED, "Server is not configured for Cloud Pod Architecture or JWT authentication is unavailable");
            return;
        }

        final Element podSubElement = getRequiredChildElement(request, messageElement, "pod");
        // A pod element containing only whitespace, such as "<pod> </pod>", counts as missing.
        if ((podSubElement == null) || StringUtils.isBlank(podSubElement.getStringValue())) {
            result = new Result(ErrorCode.MISSING_CONTENT, "No pod id provided");
            return;
        }
        final String podId = podSubElement.getStringValue().trim();

        result = new Result();

        Set encKeys = null;

        Pod pod = null;
        // The assignment inside the condition runs only in linked mode, so the topology is never
        // queried when linked mode is off. A null pod falls through to the authenticator branch.
        if (!isLinkedMode || (pod = new TopologyManager().getPod(podId)) == null) {
            JwtLdapConfig config = JwtLdapConfig.getInstance();
            if (config.isJwtAuthOperable()) {
                encKeys = JwtLdapConfig.getInstance().getPublicKeysFromAuthenticator(podId);
            }
        } else {
            encKeys = pod.getEncPublicKeys();
        }
        // Null keys come from an unknown pod or an inoperable authenticator. Either case replaces
        // the success Result set above with INVALID_CONTENT.
        if (encKeys == null) {
            result = new Result(ErrorCode.INVALID_CONTENT, "Pod not found");
            return;
        }

        servletRequestAttributes.put("podId", podId);
        servletRequestAttributes.put("signingKeys", encKeys);

    }
}
