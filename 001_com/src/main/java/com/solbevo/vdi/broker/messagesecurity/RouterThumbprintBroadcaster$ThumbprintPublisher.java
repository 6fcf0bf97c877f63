package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.util.List;
import java.util.Set;

import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;

public class RouterThumbprintBroadcaster$ThumbprintPublisher {
   protected RouterThumbprintBroadcaster$ThumbprintPublisher() {
   }

   static void publishToMessageClients(List thumbprints) {
      // Entries are joined with ';', so [AA, BB] becomes "AA;BB" and an empty list becomes "".
      String thumbPrintstring = StringUtils.join(thumbprints, ';');
      RouterThumbprintBroadcaster.logger.debug("Sending cluster thumbprints to desktops and message clients: [{}]", new Object[]{thumbPrintstring});
      SDMessageManager mgr = new SDMessageManager((Set)null, 30000, (String)null);
      mgr.reconfigureThumbprints(thumbPrintstring, (Set)null);
   }

   /**
    * Throws JMSException to the caller so the router cache is not updated after a failed send.
    */
   static void publishToSecureGateway(List thumbprints) throws JMSException {
      try {
         String thumbPrintstring = StringUtils.join(thumbprints, ';');
         RouterThumbprintBroadcaster.logger.debug("Sending thumbprints to secure gateway: [{}]", new Object[]{thumbPrintstring});
         TunnelJMSConnection connection = new TunnelJMSConnection(false, 30000L);
         connection.setThumbprintMapMessage(thumbPrintstring);
         connection.send();
      } catch (JMSException e) {
         // Rethrown with a context prefix; only the original message is kept.
         String errorMessage = String.format("Error in broadcast thumbprints to secure gateway: %s", e.getMessage());
         throw new JMSException(errorMessage);
      }
   }
}
