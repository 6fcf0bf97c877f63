/*
 * Carries one thumbprint string to the secure gateway as a "ReconfigureThumbprints" map message.
 * setThumbprintMapMessage only stores the string, and createMessage builds the message from the
 * stored value. The setter must therefore run before send, as publishToSecureGateway does. The
 * type name appears as the JMSType, as the "Type" string property and as getType's result.
 */
package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.servercommon.jms.securegateway.SecureGatewayJMSConnection;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TopicSession;

public class TunnelJMSConnection extends SecureGatewayJMSConnection {
   private String thumbprints;

   public TunnelJMSConnection(boolean reply, long timeout) {
      // The connection is named for this host, and the reply flag and timeout are passed through
      // unchanged.
      super(reply, JMSUtil.COMPUTER_NAME, timeout, true);
   }

   public void setThumbprintMapMessage(String thumbPrintstring) throws JMSException {
      this.thumbprints = thumbPrintstring;
   }

   /**
    * The map message is made by the session of the connection once connected, so that the
    * router's own provider publishes it.
    */
   protected void createMessage(TopicSession session) throws JMSException {
      MapMessage mapMessage = session.createMapMessage();
      // The type is set both as the JMSType and as the "Type" property.
      mapMessage.setJMSType("ReconfigureThumbprints");
      mapMessage.setString("Thumbprints", this.thumbprints);
      mapMessage.setStringProperty("Type", "ReconfigureThumbprints");
      this.setMessage(mapMessage);
   }

   protected void setMessage(Message message) {
      this.msg = message;
   }

   public String getType() {
      return "ReconfigureThumbprints";
   }
}
