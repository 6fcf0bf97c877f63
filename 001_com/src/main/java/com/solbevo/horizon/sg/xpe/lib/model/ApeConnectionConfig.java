package com.solbevo.horizon.sg.xpe.lib.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Prism Central address and credentials of one connection. The url carries the scheme and host
 * (e.g. "https://pc.example"); the port is added by the callers (V3Api/V4Api.PRISM_CENTRAL_PORT).
 */
@Data
@NoArgsConstructor
public class ApeConnectionConfig {
    private String userName;
    private String password;
    private String url;
    private String thumbprint;
    private DeploymentType deploymentType;
    /** Base64 of "user:password", sent as the Basic authorization. */
    private String encodedToken;
    /** Set by the connection check: whether Prism accepted the credentials. */
    private boolean validCred;

    public ApeConnectionConfig(String userName, String password, String url, DeploymentType deploymentType) {
        this.userName = userName;
        this.password = password;
        this.url = url;
        this.deploymentType = deploymentType;
        this.encodedToken = Base64.getEncoder()
                .encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
