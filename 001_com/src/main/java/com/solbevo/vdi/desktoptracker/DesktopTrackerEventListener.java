package com.solbevo.vdi.desktoptracker;

import java.util.Set;

/**
 * Contract for components that are notified of desktop tracker events and of its shutdown.
 */
public interface DesktopTrackerEventListener
{
   /**
    * Returns the names of the events handled by this listener.
    */
   Set<String> getEventsHandled();

   /**
    * Called when a event has been added to the desktop tracker.
    * @param eventData the details of the event.
    */
   void onEvent(EventData eventData);
   
   /**
    * Called when the desktop tracker is shutdown.
    */
   void onShutdown();
}
