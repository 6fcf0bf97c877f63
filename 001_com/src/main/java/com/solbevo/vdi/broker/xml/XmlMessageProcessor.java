package com.solbevo.vdi.broker.xml;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.dom4j.Element;

/*
 * Anyone planning to create their own classes for use as process steps for Horizon Servlet messages need to implement this interface.
 * 
 */
public interface XmlMessageProcessor {

    /*
     * The root element for the message that we need to process
     */
    void setElement(Element element);

    /*
     * Called to ask the message processor to actually do the work.
     */
    void processRequest(HttpServletRequest request);

    /*
     * If this returns true, we won't process any more XML messages, and the Result which we return should be returned to the caller. If we have received
     * invalid XML, or been asked to perform a disallowed operation, we should return true
     */
    boolean isRequestProcessingHalted();

    /**
     * Reports whether handling this message invalidated the broker session.
     */
    boolean isBrokerSessionInvalidated();

    /*
     * this just returns true if we have completed processing of the message. This is only valid if isRequestProcessingHalted() is false, so we can assume we
     * weren't prevented from doing work
     */
    boolean isCompleted();

    // We use a Result object to return messages to the caller
    Result getResult();

    /**
     * Replaces the Result that getResult hands back to the caller.
     */
    void setResult(Result result);

    /*
     * This method returns a map with an entry for each parameter that we want to add to the HttpServletRequest.
     */
    Map getServletRequestAttributes();

    String getMessageName();

    /**
     * XmlRequestProcessor passes the element name without any leading get- or do-, so get-foo-bar
     * and do-foo-bar both arrive as foo-bar.
     */
    void setMessageName(String messageName);

    /*
     * Return true or false depending on whether this message needs authentication to be done. Returns false if it doesn't
     */
    boolean isAuthRequired();

    /**
     * Returns the string to add before the JSP file name when looking for the right JSP to display. If this method returns null, then the default folder path
     * (for the current locale) will be used.
     */
    String getJspFolderPrefix();
}
