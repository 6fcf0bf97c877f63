/*
 * Wraps one event as a threaded action that, when run, hands it to the desktop tracker's onEvent.
 */
package com.solbevo.vdi.desktoptracker;

public class ActionHandler extends ThreadedActionBase
{
   public ActionHandler(EventData sessionEventData, DesktopTracker desktopTracker)
   {
      // A null sessionEventData fails here with NullPointerException, before any field is set.
      super(sessionEventData.eventId);
      this.eventData = sessionEventData;
      this.desktopTracker = desktopTracker;
   }

   @Override
   public void action()
   {
      this.desktopTracker.onEvent(this.eventData);

      // Release the references once the event has been handled
      this.eventData = null;
      this.desktopTracker = null;
   }

   private EventData eventData;
   private DesktopTracker desktopTracker;
}
