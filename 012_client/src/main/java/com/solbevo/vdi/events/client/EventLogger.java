package com.solbevo.vdi.events.client;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.PropertyItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raises events: creates them with the attributes every event of this logger carries (its
 * instance attributes) and sends them to the event topics. A send failure is logged, never
 * thrown, so raising an event cannot break the work that raised it.
 */
public class EventLogger {

    private static final Logger log = Logger.getLogger(EventLogger.class);
    private static final Logger eventsLog = Logger.getLogger("events");

    private final Map<String, Object> instanceAttributes = new LinkedHashMap<>();
    private final String source;

    public EventLogger() {
        this.source = getClass().getSimpleName();
    }

    /**
     * Adds an attribute to every event this logger creates from now on.
     */
    public synchronized void addInstanceAttribute(EventAttribute attribute, Object value) {
        instanceAttributes.put(attribute.name, value);
    }

    /**
     * @return a new event of the type with the instance attributes
     */
    public Event create(EventType type) {
        return setupEvent(type, null);
    }

    /**
     * Creates an event from a native request: the type by its numeric id and the attributes
     * from the text elements of the bag.
     *
     * @throws IllegalArgumentException for an unknown type id
     */
    public Event create(int typeId, PropertyBag attributes) {
        EventType type = EventType.fromId(typeId);
        if (type == null) {
            throw new IllegalArgumentException("unknown event type " + typeId);
        }
        Map<String, String> attrs = new LinkedHashMap<>();
        if (attributes != null) {
            for (PropertyItem item : attributes.getElements()) {
                if (item.isText()) {
                    attrs.put(item.getName(), item.getText());
                }
            }
        }
        return setupEvent(type, attrs);
    }

    /**
     * Sends the event; its text is rendered first when it has none.
     */
    public void send(Event event) {
        if (event == null) {
            return;
        }
        if (!event.hasAttribute(EventAttribute.PROP_EVENT_TEXT)) {
            event.put(EventAttribute.PROP_EVENT_TEXT, event.renderDefaultMessage());
        }
        event.log(eventsLog);
        try {
            if (!JmsEventPublisher.getSharedInstance().transmit(event)) {
                log.debug("Event not published: " + event);
            }
        } catch (RuntimeException e) {
            log.warn("Failed to send event " + event.get(EventAttribute.PROP_TYPE) + ": " + e.getMessage());
        }
    }

    public void createAndSend(EventType type) {
        send(create(type));
    }

    public void createAndSend(EventType type, Map<String, String> attributes) {
        send(setupEvent(type, attributes));
    }

    /**
     * @return a new event with the instance attributes and then the given ones
     */
    protected synchronized Event setupEvent(EventType type, Map<String, String> attributes) {
        Event event = new Event(type, instanceAttributes, source);
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                event.put(e.getKey(), e.getValue());
            }
        }
        return event;
    }
}
