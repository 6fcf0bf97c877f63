package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Request wrapper that adds extra parameters, such as the peer IP address
 * of the AJP request.
 */
public class ReqWrapper extends HttpServletRequestWrapper {

    /**
     * Additional query parameters
     */
    private final Hashtable <String,String[]> extraParameters = new Hashtable<>();

    /**
     * @param request HttpServletRequest.
     */
    public ReqWrapper(final HttpServletRequest request) {
        // Field initializers run after this call returns, so extraParameters already exists when
        // addParameter is called below.
        super(request);

        // add the real peer IP addr of the AJP request, for jsp/servlets to pick it up.
        String peerIPAddr = getPeerIPAddrForAJPRequest();
        // This is stored as an extra parameter, so it hides any client-sent AjpPeerIp in every
        // parameter accessor.
        addParameter("AjpPeerIp", peerIPAddr);
    }

    /**
     * Add query parameters to a request
     * @param name
     *            The name of the parameter to add
     * @param value
     *             The parameter value to add
     */
    public final void addParameter(final String name, final String value) {
        // Replaces any earlier value for the name with a one-element array. The method is final,
        // so the constructor's call cannot reach a subclass override.
        extraParameters.put(name, new String[]{ value });
    }

    /**
     * @return Parameter string.
     * @param name String.
     */
    @Override
    public String getParameter(final String name) {
        String result = null;
        // Returns the first value, or null when the name is absent or maps to an empty array.
        String[] vals = getParameterValues(name);
        if (vals != null && vals.length > 0) {
            result = vals[0];
        }
        return result;
    }

    /**
     * @return merged parameters
     */
    @Override
    public Map getParameterMap() {
        return mergeParameters();
    }

    /**
     * @return Enumeration
     */
    @Override
    public Enumeration getParameterNames() {
        return mergeParameters().keys();
    }

    /**
     * @return Parameter string.
     * @param name String.
     */
    @Override
    public String[] getParameterValues(final String name) {
        // Extra parameters shadow request parameters of the same name. The request is read only
        // when no extra entry exists.
        String[] result = extraParameters.get(name);
        if (result == null) {
            result = super.getParameterValues(name);
        }
        return result;
    }

    /**
     * @return {@link Hashtable} of the request and extra parameters
     */
    private Hashtable mergeParameters() {
        // A fresh copy is built on every call, so changes to the returned map never reach the
        // request or extraParameters.
        Hashtable <String,String[]> myParams = new Hashtable<>(super.getParameterMap());

        //Note that extra parameters take precedence:
        myParams.putAll(extraParameters);
        return myParams;
    }

    /**
     * Get real peer IP addr of the AJP request, for jsp/servlets to pick it up.
     *
     * @return an IP address
     */

    private String getPeerIPAddrForAJPRequest() {
        String result;
        result =ServletRequestHandler.getPeerAddrFromSocket(getRequest());
        // Falls back to the container's remote address when no socket peer address is found.
        if (result != null) {
            return result;
        }

        return getRemoteAddr();
    }
}
