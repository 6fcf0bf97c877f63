/*
 * Contract each forwarder meets: the handler attaches itself, init runs before any events flow,
 * events arrive one at a time or in batches, getId names the forwarder in logs, and close releases
 * it.
 */
package com.solbevo.vdi.events.server;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;

import java.util.List;

public interface EventForwarder {

    void init() throws EventForwarderException;
    void attachHandler(AbstractEventForwarderHandler handler);
    void forwardEvent(List<Event> events) throws ForwardingException;
    void forwardEvent(Event event) throws ForwardingException, EventForwarderException;
    String getId();
    void close();

}
