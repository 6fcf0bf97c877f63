package net.calvero.portal.filters;

/**
 * Which gateways a session's desktops may be reached through: the secure gateway (PSG), the
 * blast secure gateway (ABSG), and whether HTML access may go directly to the ABSG.
 */
final class GatewaySettings {

   final boolean allowPsgSelection;
   final boolean allowAbsgSelection;
   final boolean directHtmlAccess;

   GatewaySettings(boolean allowPsgSelection, boolean allowAbsgSelection, boolean directHtmlAccess) {
      this.allowPsgSelection = allowPsgSelection;
      this.allowAbsgSelection = allowAbsgSelection;
      this.directHtmlAccess = directHtmlAccess;
   }
}
