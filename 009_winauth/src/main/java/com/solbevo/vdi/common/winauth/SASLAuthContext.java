package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Arrays;

/**
 * One SASL (Kerberos/SPNEGO) exchange run by the WinAuth service for a user context: tokens go
 * back and forth until the exchange is complete, after which messages can be wrapped and
 * unwrapped with its security layer.
 */
public class SASLAuthContext {

    private final String handle;
    private byte[] initialToken;
    private boolean complete;
    private boolean released;

    SASLAuthContext(String handle, byte[] initialToken, boolean complete) {
        this.handle = handle;
        this.initialToken = initialToken;
        this.complete = complete;
    }

    /**
     * @return the first token to send to the peer (empty when it sends first)
     */
    public byte[] getInitialToken() {
        return initialToken == null ? new byte[0] : initialToken.clone();
    }

    /**
     * Hands the peer's token to the exchange.
     *
     * @return the token to send back; empty when none is needed
     */
    public byte[] consumeToken(byte[] token, int offset, int length) throws WinAuthException {
        PropertyBag resp = step("saslStep", token, offset, length);
        complete = resp.getBool("complete", false);
        byte[] out = resp.getBinaryByteArray("token");
        return out == null ? new byte[0] : out;
    }

    public boolean isComplete() {
        return complete;
    }

    public byte[] wrap(byte[] data, int offset, int length) throws WinAuthException {
        return step("saslWrap", data, offset, length).getBinaryByteArray("token");
    }

    public byte[] unwrap(byte[] data, int offset, int length) throws WinAuthException {
        return step("saslUnwrap", data, offset, length).getBinaryByteArray("token");
    }

    /**
     * Ends the exchange and frees it in the service.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        initialToken = null;
        PropertyBag req = new PropertyBag();
        req.add("handle", handle);
        WinAuthUtils.SendWinAuthMsg("saslRelease", req, new PropertyBag());
    }

    private PropertyBag step(String op, byte[] data, int offset, int length) throws WinAuthException {
        if (released) {
            throw new WinAuthException("SASL context released");
        }
        PropertyBag req = new PropertyBag();
        req.add("handle", handle);
        req.addBinary("token", Arrays.copyOfRange(data, offset, offset + length));
        return WinAuthUtils.call(op, req, "SASL " + op + " failed");
    }
}
