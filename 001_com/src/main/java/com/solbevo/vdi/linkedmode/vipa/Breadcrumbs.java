package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.lmv.natter.natter.Telemetry;
import com.solbevo.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A bread crumb trail used to log the mechanisms used by the server to fulfill
 * a request.
 */
public class Breadcrumbs {
   private static final Logger logger =
         Logger.getLogger(Breadcrumbs.class);

   // The list of crumbs.
   private List<String> crumbs = null;

   // Whether crumbs are recorded
   private boolean enabled = false;
   
   // Stash the server's hostname
   private static String serverHostname = null;

   /**
    * Construct a disabled Breadcrumbs
    */
   public Breadcrumbs() {
      // NOP
   }

   /**
    * Construct a breadcrumbs with specified enabledness
    * @param enabled whether to record crumbs
    */
   public Breadcrumbs(final boolean enabled) {
      enableCrumbs(enabled);
   }

   /**
    * Calling this with the current value returns early, so an enabled trail keeps its crumbs.
    * Otherwise enabling starts a new empty list, and disabling drops the list and every crumb
    * recorded so far.
    */
   public void enableCrumbs(final boolean enabled) {
      if (this.enabled == enabled) {
         return;
      }

      this.enabled = enabled;

      if (this.enabled) {
         this.crumbs = new ArrayList<String>();
      } else {
         this.crumbs = null;
      }
   }

   /**
    * Add a breadcrumb
    *
    * @param crumb the crumb
    */
   public void add(final String crumb) {
      if (!enabled) {
         return;
      }
      // Only crumbs added one at a time get this host's prefix. addAll stores its crumbs exactly
      // as given.
      crumbs.add(prefixHostname(crumb));
   }

   /**
    * Add a remote breadcrumb: the breadcrumb for the request, the request's
    * Natter timing metrics, and any breadcrumbs retrieved from the response.
    *
    * @param breadcrumb a description of the request
    * @param request  the request
    */
   public void addRemoteCrumb(final String breadcrumb,
                              final VipaRequest request) {
      // A single description is wrapped in a one-element list so it gets the same telemetry lines
      // and indentation as the multi-crumb form.
      final List<String> breadcrumbs = new ArrayList<String>();
      breadcrumbs.add(breadcrumb);
      addRemoteCrumbs(breadcrumbs, request);
   }

   /**
    * Add remote breadcrumbs: the breadcrumbs for the requests, the requests'
    * Natter timing metrics, and any breadcrumbs retrieved from the responses.
    *
    * @param breadcrumbs descriptions of the requests
    * @param request a VipaRequest
    */
   public void addRemoteCrumbs(final Collection<String> breadcrumbs,
                               final VipaRequest request) {
      if (!enabled) {
         return;
      }

      // This runs only when enabled, and then the request must carry a Natter request.
      final Telemetry.NatterRequestTelemetry telemetry =
            request.getNatterRequest().getTelemetry();

      // With no telemetry there is no target line and no sub-request lines. The caller's crumbs
      // get two spaces and no hostname prefix.
      if (null == telemetry) {
         // Somehow, no metrics were collected: just add the breadcrumbs, indented.
         for (final String breadcrumb : breadcrumbs) {
            crumbs.add("  " + breadcrumb);
         }
         return;
      }

      // Otherwise, trail will look like:
      //
      // server1: Target: site=<siteID> (total time: 1134ms)
      // server1:   (server2:SUCCESS:connect=11ms:send=173ms:server=172ms:total=256ms)
      // server2:     Connected to Pod: <name>, <id>
      // server2:     (endpoint1:SUCCESS:connect=11ms:send=173ms:server=172ms:total=256ms)

      crumbs.add("  "
                 + prefixHostname("Target: " + request.getTarget() + "="
                     + request.getTargetId()
                     + " (total time: " + telemetry.getTotalInterval() + "ms)"));

      // The indent grows with depth: target line at two spaces, one line per sub-request at four,
      // and the caller's crumbs at six.
      for (final Telemetry.SubRequestTelemetry subRequestTelemetry : telemetry.getSubRequestTelemetries()) {
         crumbs.add("    " + prefixHostname(describeSubRequest(subRequestTelemetry)));
      }

      for (final String breadcrumb : breadcrumbs) {
         // These crumbs get no prefix from this host. In the layout above they carry the prefix of
         // the host that recorded them.
         crumbs.add("      " + breadcrumb);
      }
   }

   private String describeSubRequest(final Telemetry.SubRequestTelemetry subRequestTelemetry) {
      return "(" + subRequestTelemetry.getTarget() + ":"
                 + subRequestTelemetry.getOutcome().toString()
                 + ":connect=" + subRequestTelemetry.getConnectionInterval() + "ms"
                 + ":send=" + subRequestTelemetry.getSendInterval() + "ms"
                 + ":server=" + subRequestTelemetry.getServerProcessingInterval() + "ms"
                 + ":total=" + subRequestTelemetry.getTotalInterval() + "ms"
                 + ")";
   }

   /**
    * Add several crumbs
    *
    * @param crumbs the crumbs
    */
   public void addAll(final Collection<String> crumbs) {
      if (!enabled) {
         return;
      }
      // Passing null here while enabled throws, because ArrayList.addAll rejects a null
      // collection.
      this.crumbs.addAll(crumbs);
   }

   /**
    * Returns whether a crumb trail is being maintained
    *
    * @return whether recording crumbs
    */
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Return the crumbs
    *
    * @return the crumbs
    */
   public List<String> getCrumbs() {
      // Returns the live list, not a copy, and null whenever crumbs are disabled.
      return this.crumbs;
   }

   /**
    * In order to better understand the trail, prepend each breadcrumb with
    * this server's hostname
    *
    * @param breadcrumb a breadcrumb
    * @return the breadcrumb with hostname prepended
    */
   private String prefixHostname(final String breadcrumb) {
      // If the hostname could not be resolved, the prefix reads "null: ".
      return getServerHostname() + ": " + breadcrumb;
   }

   /**
    * Return the hostname of this server. This is cached for repeat access.
    *
    * @return hostname of this server
    */
   public static String getServerHostname() {
      // Only a successful lookup is cached. After a failure the field stays null, so every later
      // call tries the lookup again.
      if (null != serverHostname) {
         return serverHostname;
      }

      try {
         final InetAddress addr = InetAddress.getLocalHost();
         serverHostname = addr.getHostName();
      } catch (final UnknownHostException e) {
         logger.error("LMV: Problem determining local hostname or server's DN");
         if (logger.isDebugEnabled()) {
            logger.debug("LMV: Problem determining local hostname or server's DN: " + e, e);
         }
      }

      return serverHostname;
   }

   public void log() {
      // The crumb list is non-null whenever enabled, so iterating it here is guarded by the
      // isEnabled check.
      if (isEnabled() && logger.isDebugEnabled()) {
         for (final String crumb : crumbs) {
            logger.debug("LMV: " + crumb);
         }
      }
   }

   @Override public String toString() {
      return "Breadcrumbs [crumbs=" + crumbs + ", enabled=" + enabled + "]";
   }
}
