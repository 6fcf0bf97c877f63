/*
 * Sends an unlock-session request through the shared JMS task flow, using the base class's
 * 15-second wait and its success check of a non-empty reply with no error code or text.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.UnlockSessionRequest;
import com.solbevo.vdi.logger.Logger;

public class UnlockSessionJmsTask extends XmlApiJmsTask {
   private static Logger log = Logger.getLogger(UnlockSessionJmsTask.class);

   private UnlockSessionRequest request = new UnlockSessionRequest();

   public UnlockSessionJmsTask(int sessionIndex, String sessionGUID) {
   }

   public boolean processTask(XmlApiJmsHandler jmsHandler) {
      return super.processTask(jmsHandler, this.request.getXmlString());
   }
}
