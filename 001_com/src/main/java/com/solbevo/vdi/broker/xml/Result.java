package com.solbevo.vdi.broker.xml;

import java.util.HashMap;
import java.util.Map;

public class Result {

    // takes the value 0 for success, 1 for error, 2 for partial success and 3 for pending
    private final int status;
    private final String errorMessage;
    private final String userMessage;
    private final ErrorCode errorCode;
    private final AgentResponse agentResponse;

    // Whether the client configuration needs to be included.
    private final boolean includeClientConfiguration;
    private final String clientUpgradeURL;
    private final String checksum;
    private final String checksumType;

    private Result(int status, ErrorCode errorCode, String errorMessage, String userMessage, AgentResponse agentResponse, boolean includeClientConfiguration,
            String clientUpgradeURL, String checksum, String checksumType) {

        this.status = status;
        this.errorCode = errorCode;
        this.agentResponse = agentResponse;
        this.includeClientConfiguration = includeClientConfiguration;
        this.clientUpgradeURL = clientUpgradeURL;
        this.checksum = checksum;
        this.checksumType = checksumType;

        if (errorMessage == null) {
            this.errorMessage = null;
        } else {
            this.errorMessage = errorMessage.replace('\u0000', ' ');
        }

        if (userMessage == null) {
            this.userMessage = null;
        } else {
            this.userMessage = userMessage.replace('\u0000', ' ');
        }
    }

    private Result(int status, ErrorCode errorCode, String errorMessage, String userMessage, AgentResponse agentResponse, String clientUpgradeURL, String checksum,
            String checksumType) {
        this(status, errorCode, errorMessage, userMessage, agentResponse, false, clientUpgradeURL, checksum, checksumType);
    }

    public Result(int status, ErrorCode errorCode, String errorMessage, String userMessage, AgentResponse agentResponse, boolean includeClientConfiguration) {
        this(status, errorCode, errorMessage, userMessage, agentResponse, includeClientConfiguration, null, null, null);
    }

    public Result(ErrorCode errorCode, String errorMessage, String userMessage, AgentResponse agentResponse, String clientUpgradeURL, String checksum,
            String checksumType) {
        this(1, errorCode, errorMessage, userMessage, agentResponse, clientUpgradeURL, checksum, checksumType);
    }

    public Result(int status, ErrorCode errorCode, String errorMessage, String userMessage, AgentResponse agentResponse) {
        this(status, errorCode, errorMessage, userMessage, agentResponse, false);
    }

    public Result(int status, ErrorCode errorCode, String errorMessage, String userMessage) {
        this(status, errorCode, errorMessage, userMessage, null);
    }

    public Result(String errorMessage, String userMessage) {
        this(2, null, errorMessage, userMessage, null);
    }

    public Result(String errorMessage) {
        this(2, null, errorMessage, null, null);
    }

    public Result(ErrorCode errorCode, String errorMessage) {
        this(1, errorCode, errorMessage, null, null);
    }

    public Result(ErrorCode errorCode, String errorMessage, String userMessage) {
        this(1, errorCode, errorMessage, userMessage, null);
    }

    public Result() {
        this(0, null, null, null, null);
    }

    public boolean isPartial() {
        if (this.status == 2) {
            return true;
        }
        return false;
    }

    public boolean isPending() {
        if (this.status == 3) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        if (this.status == 1) {
            return true;
        }
        return false;
    }

    public boolean isSuccess() {
        if (this.status == 0) {
            return true;
        }
        return false;
    }

    public int getSuccess() {
        return this.status;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getUserMessage() {
        return this.userMessage;
    }

    public AgentResponse getAgentResponse() {
        return this.agentResponse;
    }

    public boolean getIncludeClientConfiguration() {
        return this.includeClientConfiguration;
    }

    public String getClientUpgradeURL() {
        return this.clientUpgradeURL;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getChecksumType() {
        return this.checksumType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Result: ");

        switch (this.status) {
        case 0:
            sb.append("ok");
            break;
        case 1:
            sb.append("error");
            break;
        case 2:
            sb.append("partial");
            break;
        case 3:
            sb.append("pending");
            break;
        default:
            sb.append("UNKNOWN");
        }

        if (this.errorCode != null) {
            sb.append(", Error Code: ").append(this.errorCode);
        }

        if (this.errorMessage != null) {
            sb.append(", Error Message: ").append(this.errorMessage);
        }

        if (this.userMessage != null) {
            sb.append(", User Message: ").append(this.userMessage);
        }

        if (this.agentResponse != null) {
            sb.append(", Agent Response: { ").append(this.agentResponse).append(" }");
        }

        if (this.clientUpgradeURL != null) {
            sb.append(", Client Upgrade URL: ").append(this.clientUpgradeURL);
        }

        if (this.checksum != null) {
            sb.append(", Checksum: ").append(this.checksum);
        }

        if (this.checksumType != null) {
            sb.append(", Checksum Type: ").append(this.checksumType);
        }

        return sb.toString();
    }

    public static Map toMap(Result result) {
        Map rs = new HashMap();
        rs.put("success", result.getSuccess());

        if (null != result.getErrorCode()) {
            rs.put("errorCode", result.getErrorCode().toString());
        }

        if (null != result.getErrorMessage()) {
            rs.put("errorMessage", result.getErrorMessage());
        }

        if (null != result.getUserMessage()) {
            rs.put("userMessage", result.getUserMessage());
        }

        if (null != result.getAgentResponse()) {
            AgentResponse ar = result.getAgentResponse();
            Map arm = new HashMap();
            arm.put("agentErrorCode", ar.getAgentErrorCode());
            arm.put("protocolId", ar.getProtocolId());
            arm.put("protocolErrorCode", ar.getProtocolErrorCode());
            rs.put("agentResponse", arm);
        }

        if (null != result.getClientUpgradeURL()) {
            rs.put("clientUpgradeURL", result.getClientUpgradeURL());
        }

        if (null != result.getChecksum()) {
            rs.put("checksum", result.getChecksum());
        }

        if (null != result.getChecksumType()) {
            rs.put("checksumType", result.getChecksumType());
        }

        return rs;
    }

    @SuppressWarnings("rawtypes")
    public static Result fromMap(Map in) {
        int success = (int) in.get("success");
        ErrorCode errorCode = null;

        if (in.containsKey("errorCode")) {
            errorCode = ErrorCode.valueOf((String) in.get("errorCode"));
        }

        String errorMessage = null;

        if (in.containsKey("errorMessage")) {
            errorMessage = (String) in.get("errorMessage");
        }

        String userMessage = null;

        if (in.containsKey("userMessage")) {
            userMessage = (String) in.get("userMessage");
        }

        AgentResponse agentResponse = null;

        if (in.containsKey("agentResponse")) {
            Map arm = (Map) in.get("agentResponse");
            String agentErrorCode = (String) arm.get("agentErrorCode");
            String protocolId = (String) arm.get("protocolId");
            String protocolErrorCode = (String) arm.get("protocolErrorCode");
            agentResponse = new AgentResponse(agentErrorCode, protocolId, protocolErrorCode);
        }

        String clientUpgradeURL = (String) in.getOrDefault("clientUpgradeURL", null);
        String checksum = (String) in.getOrDefault("checksum", null);
        String checksumType = (String) in.getOrDefault("checksumType", null);

        return new Result(success, errorCode, errorMessage, userMessage, agentResponse, clientUpgradeURL, checksum, checksumType);
    }

    // The AgentResponse contains an agent error code and, possibly, a protocol ID and protocol error code.
    public static class AgentResponse {
        private final String agentErrorCode;
        private final String protocolId;
        private final String protocolErrorCode;

        public AgentResponse(final String agentErrorCode, final String protocolId, final String protocolErrorCode) {
            this.agentErrorCode = agentErrorCode;
            this.protocolId = protocolId;
            this.protocolErrorCode = protocolErrorCode;
        }

        public String getAgentErrorCode() {
            return this.agentErrorCode;
        }

        public String getProtocolId() {
            return this.protocolId;
        }

        public String getProtocolErrorCode() {
            return this.protocolErrorCode;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("AgentErrorCode: ").append(this.agentErrorCode);
            if (this.protocolId != null || this.protocolErrorCode != null) {
                sb.append(", ProtocolId: ").append(this.protocolId);
                sb.append(", ProtocolErrorCode: ").append(this.protocolErrorCode);
            }
            return sb.toString();
        }
    }

}
