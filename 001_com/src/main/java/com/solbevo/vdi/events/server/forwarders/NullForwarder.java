/*
 * Forwarder that discards every event, writing each event's text to the debug log when debug is
 * on. init, attachHandler and close do nothing, and no method throws, so delivery through it never
 * fails.
 */
package com.solbevo.vdi.events.server.forwarders;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.AbstractEventForwarderHandler;
import com.solbevo.vdi.events.server.EventForwarder;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

public class NullForwarder implements EventForwarder {

    protected static final Logger log = Logger.getLogger(NullForwarder.class);

    public NullForwarder(){

    }


    @Override
    public void init() {
    }

    @Override
    public void attachHandler(AbstractEventForwarderHandler handler) {

    }

    @Override
    public void forwardEvent(List<Event> events) throws ForwardingException{

        // The level is checked once, so the batch is not walked at all when debug output is off.
        if (log.isDebugEnabled()) {
            for(Event event : events){
                log.debug(event.toString());
            }
        }

    }

    @Override
    public synchronized void forwardEvent(Event event) throws ForwardingException {

        if (log.isDebugEnabled()) {
            log.debug(event.toString());
        }

    }

    @Override
    public String getId(){
        // Fixed id, used only to name this forwarder in the handler's log.
        return "HorizonNullEventForwarder";
    }

    @Override
    public void close(){
        //nothing to do
    }

}
