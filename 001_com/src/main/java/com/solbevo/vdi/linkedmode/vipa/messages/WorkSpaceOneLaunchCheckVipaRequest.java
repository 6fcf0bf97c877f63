/*
 * Request asking the target to read named attributes from an artifact. On the receiving side,
 * processMessage answers with a reply holding the values that the server utilities extract, marked
 * OK. The artifact and the attribute-name map travel as the body keys "artifact" and
 * "attributeNames".
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;

import java.util.Map;

public class WorkSpaceOneLaunchCheckVipaRequest extends VipaRequest {
    private String artifact;
    private Map<String, Boolean> attributeNames;

    public final static String MESSAGE_TYPE = "workSpaceOneLaunchCheck";

    public WorkSpaceOneLaunchCheckVipaRequest(boolean useCrumbs, Target target, String targetId, String artifact, Map<String, Boolean> attributeNames) {
        super(MESSAGE_TYPE, useCrumbs, target, targetId);

        this.artifact = artifact;
        this.attributeNames = attributeNames;
    }

    public WorkSpaceOneLaunchCheckVipaRequest() {
        super(MESSAGE_TYPE);
    }

    @Override
    public VipaReply processMessage(IVipaServer vipaServer) throws VipaException {
        // The reply uses crumbs only if the sender asked for them.
        WorkSpaceOneLaunchCheckVipaReply response = new WorkSpaceOneLaunchCheckVipaReply(this.isBreadcrumbTrail());

        response.setWSOneCheckResult(vipaServer.getServerUtils()
                .getAttributeValuesFromArtifact(this.artifact, this.attributeNames));
        // Always OK here; a failure inside getAttributeValuesFromArtifact surfaces as an exception
        // instead of a FAIL status.
        response.setReplyStatus(WorkSpaceOneLaunchCheckVipaReply.OK);

        return response;
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        Map<String, Object> bodyMap = super.packVipaBody();
        bodyMap.put("artifact", artifact);
        bodyMap.put("attributeNames", attributeNames);

        return bodyMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(Map<String, Object> map) throws VipaException {
        super.unpackVipaBody(map);
        // Missing keys leave the fields null rather than raising an error.
        artifact = (String) map.get("artifact");
        attributeNames = (Map<String, Boolean>) map.get("attributeNames");
    }
}
