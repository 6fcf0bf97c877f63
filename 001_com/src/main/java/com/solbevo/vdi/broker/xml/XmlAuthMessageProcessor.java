package com.solbevo.vdi.broker.xml;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

/*
 * Implementors of this interface are able to retrieve data from the request.
 */
public interface XmlAuthMessageProcessor extends XmlMessageProcessor {

    /*
     * This method returns a map with an entry for each parameter taken from the request.
     */
    public Map<String, String> getServletRequestParameters();

    /**
     * Reads the parameters out of the request; getServletRequestParameters then returns them.
     */
    public void extractServletRequestParameters(HttpServletRequest request);
}
