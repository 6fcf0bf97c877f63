/*
 * Pairs an RCX event type with its attribute map, storing the map as given, so later changes to it
 * show through getAttributes.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.rcx.api.RcxEvent;

import java.util.Map;

public class ViewRcxEvent implements RcxEvent {
    private final String type;
    private final Map attributes;

    public ViewRcxEvent(String type, Map attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    public String getType() {
        return this.type;
    }

    public Map getAttributes() {
        return this.attributes;
    }
}
