package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.PropertyItem;
import com.swiftmq.swiftlet.auth.AuthenticationException;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.json.JSONObject;

/**
 * Publishes timing-profiler PropertyBags as JSON text on "TimingProfilerTopic". putMessage queues
 * the bags, and each executeTask run sends at most one.
 */
public class TimingProfilerPublishingManager extends AbstractJmsConnectionUser
                                                 implements ExceptionListener 
{
   private static Logger logger = Logger.getLogger(TimingProfilerPublishingManager.class);

   private TopicPublisher publisher;
   private Topic  publishTopic;
   private volatile boolean setupComplete = false;
   
   /**
    * List of PropertyBags that are waiting to be published.
    */
   private LinkedBlockingQueue pendingMessages = new LinkedBlockingQueue();  
   
   public TimingProfilerPublishingManager(JmsManager manager) 
   {
      super(manager);
   }

   public void onException(JMSException exception) 
   {
      handleException(exception);
   }

   /**
    * Set whether we are ready or not for the JMS scheduler.
    * 
    * The ready state is only passed on once setup has completed, so that
    * nothing is published before the topic publisher exists.
    * 
    * @param ready true if ready
    */
   @Override
   public void setReady(boolean ready) throws IllegalStateException 
   {
      // Ready is not passed on until setup has created the publisher, so publishing never starts
      // with a null publisher through this path.
      if (setupComplete) {
         super.setReady(ready);
      }
   }

   @Override
   public void setup() throws JMSException 
   {
      try {
         super.setup();
         publishTopic = getSession().createTopic("TimingProfilerTopic");      

         publisher = getSession().createPublisher(publishTopic);
         publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
         // Set last, so a failure in any earlier step leaves setReady blocked.
         setupComplete = true; // avoid setting ready until we are completely ready
         
      } catch (AuthenticationException e) {
         logger.warn("Failed to setup TimingProfilerTopic JMS topic.  A probable cause is that the server is old and does not support this feature");
      } 
   }

   public void teardown() throws JMSException 
   {
      setupComplete = false;
      try {
         if (publisher != null) {
            publisher.close();
            publisher = null;
         }
      } finally {
         super.teardown();
      }
   }

   public int getQueueSize() 
   {
      return pendingMessages.size();
   }

   public long executeTask() throws Exception 
   {
      if (isReady()) {
         try {
            if (isReady()) {
               logger.trace("Checking for message to publish");
               // Ready is checked again after taking a message because the connection can drop in
               // between. Such a message goes back to the tail of the queue rather than being
               // lost.
               PropertyBag message = (PropertyBag)pendingMessages.poll();
               if (message == null) {
                  logger.trace("No message found for publishing");
               } else if (!isReady()) {             
                  logger.debug("Requeuing message as JMS has disconnected");
                  pendingMessages.put(message);
               } else {
                  try {
                     TopicSession session = getSession();
                     TextMessage textMessage = session.createTextMessage();
                     JSONObject messageText = new JSONObject();
                     populateJson(message, messageText);
                     textMessage.setText(messageText.toString());
                     TextMessage outgoing = textMessage;
                     try {  
                        getManager().addHeadersToOutgoingMessage(outgoing);
                        JMSMessageSecurity.signWithHandler(outgoing, this.getManager().getAgentMessageSecurityHandler());
                        publisher.publish(outgoing);
                        logger.trace("Timer profiler message published");
                     } catch (InvalidDestinationException e) {
                        // The destination is gone; the message is discarded.
                        logger.debug("Message discarded as queue not found");
                     } catch (JMSException jmsEx) {
                        // Errors reporting a missing or closed queue discard the message,
                        // any other error is passed on.
                        String jmsMsg = jmsEx.getMessage();
                        if (jmsMsg.indexOf("unknown") >= 0 ||
                            jmsMsg.indexOf("does not exist!") >= 0) 
                        {
                           logger.debug("Message discarded as queue not found");
                        } else if (jmsMsg.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                           logger.debug("Message discarded as queue not found");
                        } else {
                           throw jmsEx;
                        }
                     }
                  } catch (Exception ex) {
                     logger.debug("Requeuing time profiler message after JMS failure");
                     pendingMessages.put(message);
                     throw ex;
                  }
               }
            }
         } catch (InterruptedException ie) {
            // An interruption ends this run quietly, and the return value below still reflects the
            // queue.
            logger.debug(getLabel() + " interrupted");
         }
      }
      
      // reschedule this task if the queue is not empty.
      // It is also possible to add to this queue from a thread that the Task Scheduler does not know about.
      // putMessage() will schedule now as well.
      return pendingMessages.isEmpty() ? -1 : 0;
   }

   public void putMessage(PropertyBag pbag) throws Exception 
   {
      // Messages offered before JMS is ready are dropped, not queued.
      if (isReady()) {
         // we will ignore the request if we are not ready for JMS yet
         pendingMessages.put(pbag);
         scheduleNow();
      }
   }

   /**
    * Nested bags become nested JSON objects, and leaf items become string values. A repeated name
    * replaces the earlier value. Example: a bag with a = "1" and a sub-bag b holding c = "2" gives
    * {"a":"1","b":{"c":"2"}}.
    */
   private void populateJson(PropertyBag bag, JSONObject json) {
      List<PropertyItem> elements = (List<PropertyItem>) (List) bag.getElements();
      for (PropertyItem item : elements) {
         if (item.isBag()) {
            JSONObject j = new JSONObject();
            json.put(item.getName(), j);
            populateJson(item.getBag(), j);
         } else {
            json.put(item.getName(), item.getText());
         }
      }
   }
}
