package com.solbevo.vdi.framework.messagebusservice;

import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work item for the MessageBusServiceService implementation
 */

public class MessageBusServiceWorkItem extends WorkItem {
    // Store the broadcast event listeners
    private static final List<EventListener> listeners = new ArrayList<EventListener>();
    /**
     * Static, so these registrations are shared by every work item instance and last for the
     * process lifetime.
     */
    private static final Map<String, MessageHandler> messageHandlers =
            new HashMap<String, MessageHandler>();

    public static void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public static void registerMessageHandler(String hint, MessageHandler handler) {
        // A later registration for the same hint replaces the earlier handler.
        messageHandlers.put(hint, handler);
    }

    /**
     * Handle a broadcast event
     *
     * @param eventType Event type (Reconfigure or PartitionChange)
     * @param target Target (common)
     * @param description Description ({Source: handler})
     */
    public void BroadcastHandler(String eventType, String target, PropertyBag description) {
        // Event types are compared ignoring case. Any other type is silently ignored.
        if (eventType.equalsIgnoreCase("Reconfigure")) {
            for (EventListener listener : listeners) {
                listener.reconfigureEvent(target, description);
            }
            // If this is a partition change event let the listener know the partition change
        } else if (eventType.equalsIgnoreCase("PartitionChange")) {
            for (EventListener listener : listeners) {
                // Listeners that do not override partitionChangeEvent get the no-op default.
                listener.partitionChangeEvent(target, description);
            }
        }
    }

    /**
     * Handle a method call
     *
     * @param hint Hint that identifies the message
     * @param addressed Addressed control properties
     * @param data Data to handle
     * @return True if a registered handler handled the message
     */
    public boolean MessageHandler(String hint, PropertyBag addressed, PropertyBag data) {
        // check if there is a task handler registered for the task
        if (messageHandlers.containsKey(hint)) {
            // The lookup is exact-case. A hint mapped to null falls through to the error below.
            MessageHandler handler = messageHandlers.get(hint);
            if (null != handler) {
                return handler.handleMessage(hint, addressed, data);
            }
        }
        // we currently don't support the hint
        data.setError("MessageBusServiceWorkItem::No MessageHandler for hint: " + hint);
        return false;
    }

    public static interface EventListener {
        /**
         * Handle a reconfigure event
         *
         * @param target Target (common)
         * @param description Description ({Source: handler})
         */
        void reconfigureEvent(final String target, PropertyBag description);
        /**
         * Handle a partition change event
         * @param target Target (common)
         * @param description Description ({Source: handler})
         */
        default void partitionChangeEvent(final String target, PropertyBag description){
            // do nothing by default
        };
    }

    public static interface MessageHandler {
        /**
         * Handle a message if possible
         *
         * @param hint  the message hint for the message - identifies the message
         * @param addressed addressing information for the hint
         * @param data the message data
         * @return true if we could handle the message
         */
        boolean handleMessage(String hint, PropertyBag addressed, PropertyBag data);
    }
}
