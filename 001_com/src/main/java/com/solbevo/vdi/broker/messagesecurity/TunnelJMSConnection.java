package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.servercommon.jms.securegateway.SecureGatewayJMSConnection;
import com.swiftmq.jms.MapMessageImpl;

import javax.jms.JMSException;
import javax.jms.Message;

public class TunnelJMSConnection extends SecureGatewayJMSConnection {
   public TunnelJMSConnection(boolean reply, long timeout) {
      super(false, JMSUtil.COMPUTER_NAME, 30000L, true);
   }

   public void setThumbprintMapMessage(String thumbPrintstring) throws JMSException {
      // The JMS type and the Type property carry the same value that getType returns, so receivers
      // can match on either.
      MapMessageImpl mapMessage = new MapMessageImpl();
      mapMessage.setJMSType("ReconfigureThumbprints");
      mapMessage.setString("Thumbprints", thumbPrintstring);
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
