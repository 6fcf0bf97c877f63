/*
 * Holds a display resolution and colour depth as strings and builds them from the client's
 * "Displays.Topology" value. The parse method takes the text between the first '{' and the next
 * '}' and splits it on commas. It reads width from token 0, height from token 1 and bits per pixel
 * from token 4. Any missing, malformed or out-of-range value yields the whole default topology,
 * 1280x1024 at 24 bpp, not a partly filled one.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

public class DisplayTopology {
   private static Logger log = Logger.getLogger(DisplayTopology.class);

   // Key of the client info display topology property.
   public static final String CLIENT_INFO_DISPLAYS_TOPOLOGY = "Displays.Topology";

   // Maximum permitted values.
   public static final int MAX_XRES = 4096;
   public static final int MAX_YRES = 2160;
   public static final int MAX_BPP = 32;

   // Minimum permitted values.
   public static final int MIN_XRES = 640;
   public static final int MIN_YRES = 480;
   public static final int MIN_BPP = 8;

   // Default values.
   public static final String DEFAULT_XRES = "1280";
   public static final String DEFAULT_YRES = "1024";
   public static final String DEFAULT_BPP = "24";
   /**
    * Display topology parameters.
    */
   public String bpp ;
   public String xres;
   public String yres;

   public static DisplayTopology defaultDisplayTopology() {
      return new DisplayTopology();
   }

   /**
    * Private, so instances come only from defaultDisplayTopology() or parse(), and each starts
    * with the defaults.
    */
   private DisplayTopology() {
      // Initial values must not exceed the defined maximums.
      bpp = DisplayTopology.DEFAULT_BPP;
      xres = DisplayTopology.DEFAULT_XRES;
      yres = DisplayTopology.DEFAULT_YRES;
   }

   /**
    * Parse description of the topology from the clients information.
    * Falls back to the default topology when the value is missing or invalid.
    */
   public static DisplayTopology parse(String displayToplogy) {
      if(displayToplogy == null) {
         log.warn("Displays.Topology not present in client info");
         return defaultDisplayTopology();
      }

      if(log.isDebugEnabled()){
         log.debug("Displays.Topology="+displayToplogy);
      }

      int start = displayToplogy.indexOf('{');
      if (start == -1) {
         log.warn("Badly formatted Displays.Topology, no '{' present");
         return defaultDisplayTopology();
      }

      int end = displayToplogy.indexOf('}', start);
      if (end == -1) {
         log.warn("Badly formatted Displays.Topology, no '}' present");
         return defaultDisplayTopology();
      }

      // Only the first braced group is used, so text after the first '}' is ignored.
      String part = displayToplogy.substring(start + 1, end);

      String[] sa = part.split(",");
      // At least five tokens are needed because bpp is token 4; tokens 2 and 3 are never read.
      if (sa == null || sa.length < 5) {
         log.warn("Badly formatted Displays.Topology, not enough tokens found");
         return defaultDisplayTopology();
      }
      int xres_t=0, yres_t=0, bpp_t=0;
      try {
         // Integer.parseInt does not trim, so a token like " 1080" throws and the defaults are
         // used.
         xres_t = Integer.parseInt(sa[0]);
         yres_t = Integer.parseInt(sa[1]);
         bpp_t = Integer.parseInt(sa[4]);

         // Fall back to the default bpp when the client reports 0
         if (bpp_t == 0) {
            bpp_t = Integer.parseInt(DEFAULT_BPP);
         }

         // Values outside the limits are not clamped; for example, a width of 5120 rejects the
         // whole value and all three defaults are used.
         if (xres_t < MIN_XRES || xres_t > MAX_XRES ||
             yres_t < MIN_YRES || yres_t > MAX_YRES ||
             bpp_t  < MIN_BPP ||  bpp_t  > MAX_BPP){
            log.warn("Badly formatted Displays.Topology, the value is out of range");
            return defaultDisplayTopology();
         }
      } catch (NumberFormatException e) {
         log.warn("Badly formatted Displays.Topology, the value isn't an interger");
         return defaultDisplayTopology();
      }

      DisplayTopology dt = new DisplayTopology();

      dt.xres = String.valueOf(xres_t);
      dt.yres = String.valueOf(yres_t);
      dt.bpp = String.valueOf(bpp_t);

      return dt;
   }

}
