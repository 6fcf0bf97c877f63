package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * Authenticates clients with GSSAPI (Kerberos or NTLM) through the WinAuth service: the client's
 * tokens are handed to the service until the exchange is complete, and the credentials the
 * client then sends encrypted are opened for single sign-on.
 */
public final class GssapiHandler {

    /**
     * The service's answer to one step.
     */
    public static final class Response {
        private final PropertyBag bag;

        Response(PropertyBag bag) {
            this.bag = bag;
        }

        public boolean isComplete() {
            return bag.getBool("complete", false);
        }

        public boolean isError() {
            return bag.getError() != 0 || bag.getErrorText() != null;
        }

        /**
         * @return the token or data to return to the client
         */
        public String getData() {
            return bag.get("data", null);
        }

        public int getErrorCode() {
            return bag.getError();
        }

        public String getErrorMessage() {
            return bag.getErrorText();
        }

        public String getPassword() {
            return bag.get("password", null);
        }

        public String getPin() {
            return bag.get("pin", null);
        }
    }

    private final String type;

    private GssapiHandler(String type) {
        this.type = type;
    }

    /**
     * @param type the GSSAPI mechanism the client uses, e.g. "kerberos" or "ntlm"
     */
    public static GssapiHandler create(String type) throws GssapiException {
        if (type == null || type.trim().isEmpty()) {
            throw new GssapiException("no GSSAPI mechanism given");
        }
        return new GssapiHandler(type.trim());
    }

    /**
     * Hands one client token to the exchange.
     */
    public Response handleRequest(String action, String clientContextId, String session, String data, String errMsg,
                                  String servicePrincipal, String userHint, boolean reverseAuthentication,
                                  String mechanism, boolean v2) {
        PropertyBag req = new PropertyBag();
        put(req, "action", action);
        put(req, "contextId", clientContextId);
        put(req, "session", session);
        put(req, "data", data);
        put(req, "error", errMsg);
        put(req, "spn", servicePrincipal);
        put(req, "hint", userHint);
        req.addBool("reverse", reverseAuthentication);
        put(req, "mechanism", mechanism != null ? mechanism : type);
        req.addBool("v2", v2);
        return send("gssapiStep", req);
    }

    /**
     * Opens the credentials the client sent encrypted in the completed exchange.
     *
     * @param logonType how the credentials sign in ("wsAuth_LogonSmartcard", ...)
     */
    public Response handleEncryptedCredentials(String clientContextId, String logonType, String secret) {
        PropertyBag req = new PropertyBag();
        put(req, "contextId", clientContextId);
        put(req, "logonType", logonType);
        put(req, "secret", secret);
        return send("gssapiCredentials", req);
    }

    /**
     * Frees the exchange in the service.
     */
    public void closeContext(String clientContextId) {
        PropertyBag req = new PropertyBag();
        put(req, "contextId", clientContextId);
        WinAuthUtils.SendWinAuthMsg("gssapiClose", req, new PropertyBag());
    }

    private static Response send(String op, PropertyBag req) {
        PropertyBag resp = new PropertyBag();
        int rc = WinAuthUtils.SendWinAuthMsg(op, req, resp);
        if (rc != 0 && resp.getError() == 0) {
            resp.setError(rc, resp.formatError(rc));
        }
        return new Response(resp);
    }

    private static void put(PropertyBag bag, String name, String value) {
        if (value != null) {
            bag.add(name, value);
        }
    }
}
