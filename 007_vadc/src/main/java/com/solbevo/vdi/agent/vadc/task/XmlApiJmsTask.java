/*
 * Base for tasks that send an XML request through a JMS handler and wait for the reply.
 * processTask stores the reply in xmlResp, lets hasErrorInResponse fill errorCode and errorText,
 * and calls the subclass hook parseResponse only when no error was found. It then reports
 * isSuccess. Subclasses set timeoutSec and override the two hooks.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class XmlApiJmsTask {
   private static Logger log = Logger.getLogger(XmlApiJmsTask.class);
   public String xmlResp;
   public String errorCode;
   public String errorText;
   /**
    * Default wait in seconds; subclasses with slower operations raise it in their constructors.
    */
   protected long timeoutSec = 15;

   protected void parseResponse() {
      // child class may override this method
   }

   protected boolean hasErrorInResponse() {
      if(!StringUtils.isEmpty(xmlResp)) {      
         try {
            Element child = null;
            Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);

            // check errors
            if((child = XmlUtils.getElement(respRoot, "ERROR-CODE")) != null) {
               this.errorCode = XmlUtils.getTextValue(child);
            }

            if((child = XmlUtils.getElement(respRoot, "ERROR")) != null) {
               this.errorText = XmlUtils.getTextValue(child);
            }
         } catch (XmlUtils.XmlUtilsException e) {
            // simply log it here
            log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e));
         }
      }

      // If parsing fails, the error fields are left unset, so the result then depends only on
      // whether the reply was empty.
      return !isSuccess();
   }

   protected boolean processTask(XmlApiJmsHandler jmsHandler, String xmlReq) {      
      if(jmsHandler != null && !StringUtils.isEmpty(xmlReq)) {         
         this.xmlResp = jmsHandler.processAsyncRequest(xmlReq, this.timeoutSec);
         if(!this.hasErrorInResponse()) {
            this.parseResponse();
         }
         log.debug("Processed request for " + this.getClass().getSimpleName()
               + ", response received: " + !StringUtils.isEmpty(this.xmlResp));
         return this.isSuccess();
      }

      return false; // no handler or empty request
   }

   public boolean isSuccess() {
      // A null or empty reply always counts as failure, even with no error fields set.
      if(!StringUtils.isEmpty(xmlResp) && StringUtils.isEmpty(errorCode) && StringUtils.isEmpty(errorText)) {
         return true;
      } else {
         return false;
      }
   }
}
