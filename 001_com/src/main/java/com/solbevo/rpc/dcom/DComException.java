package com.solbevo.rpc.dcom;

/**
 * A failed DCOM or RPC call, with the HRESULT that describes it.
 */
public class DComException extends Exception {

    private static final long serialVersionUID = 1L;

    private final HResult hresult;

    public DComException(HResultErrorCode code, String message) {
        this(new HResult(code), message);
    }

    public DComException(HResult hresult, String message) {
        super(message + " (hr=" + hresult + ")");
        this.hresult = hresult;
    }

    public HResult getHResult() {
        return hresult;
    }
}
