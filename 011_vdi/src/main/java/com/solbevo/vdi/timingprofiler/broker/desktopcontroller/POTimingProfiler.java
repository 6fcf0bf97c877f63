package com.solbevo.vdi.timingprofiler.broker.desktopcontroller;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides the TimingProfiler class for Pending Operations.
 */
public class POTimingProfiler extends TimingProfiler {
   /**
    * TIMING_PENDING_OPERATIONS is the key of the entry in consolidated timing breakdowns
    * containing the timings for pending operations.
    * The value associated with this key is an instance of POTimingProfiler class.
    */
   public static final String TIMING_PENDING_OPERATIONS = "pendingOps";

   /** True if the request is associated with a desktop launch; false otherwise. */
   private boolean associatedWithDesktopLaunch = false;

   /** Map containing event attributes. */
   private ConcurrentHashMap<EventAttribute, Object> eventAttribs = new ConcurrentHashMap<>();

   public boolean isAssociatedWithDesktopLaunch() {
      return associatedWithDesktopLaunch;
   }

   public void setAssociatedWithLaunch(boolean associatedWithLaunch) {
      this.associatedWithDesktopLaunch = associatedWithLaunch;
   }

   /**
    * Adds an event attribute based on input params.
    *
    * @param attribute The name of the attribute
    * @param value The value of the attribute
    */
   public void addAttrib(EventAttribute attribute, Object value) {
      // ConcurrentHashMap rejects null keys and null values with a NullPointerException, so
      // callers must not pass null for either.
      eventAttribs.put(attribute, value);
   }

   /**
    * Gets a mapping of attributes for an event.
    *
    * @return mapping of event attributes
    */
   public Map<EventAttribute, Object> getEventAttribs() {
      // Returns the live map rather than a copy, so changes made by callers show up in this
      // profiler and the other way round.
      return eventAttribs;
   }

   /**
    * Gets an attribute of an event based on input param.
    *
    * @param attribute attribute of the event to return
    * @return attribute of the event to return
    */
   public Object getEventAttrib(EventAttribute attribute) {
      // Returns null when the attribute was never added; a null attribute throws
      // NullPointerException.
      return eventAttribs.get(attribute);
   }

   @Override
   public String getName() {
      return TIMING_PENDING_OPERATIONS;
   }

   @Override
   public void addTo(TimingProfiler parent) {
      // Make the parent start no later than this profiler.
      if (this.getStart() < parent.getStart()) {
         parent.setStart(this.getStart());
      }

      // The breakdown is always keyed "pendingOps", so every instance added to one parent uses
      // that same key.
      parent.addBreakdown(getName(), this);
   }
}
