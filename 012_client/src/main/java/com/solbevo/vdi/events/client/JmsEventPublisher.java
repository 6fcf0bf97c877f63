/*
 * Publishes JMS events through one shared instance. Its init gets the JMS cluster for this
 * computer's identity, builds a topic suffix from it, then sets up the standard and reliable
 * channels with the same suffix.
 */
package com.solbevo.vdi.events.client;

import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSUtil;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

/**
 * Implements publisher for JMS events.
 *
 */
class JmsEventPublisher extends EventTransmitter {
   
   private static JmsEventPublisher sharedInstance = new JmsEventPublisher();
   
   private JmsEventPublisher() {
     
   }
   
   protected static JmsEventPublisher getSharedInstance() {
      return sharedInstance;
   }

   @Override
   protected TopicConfig getTopicConfig(JMSCluster cluster, String topicName, String initiator, String subscriber, boolean persistent) throws Exception {
      // Initiator and subscriber are ignored, so only the topic name and persistence choose the
      // configuration.
      return cluster.getTopicConfig(topicName, persistent, null);
   }

   @Override
   protected void init() {
      try {
         // Cleared first so that a failure partway through leaves the publisher marked as not
         // initialised.
         inited = false;
         JMSCluster jmsCluster = JMSCluster.getInstance(new Identity(JMSUtil.identityType, JMSUtil.COMPUTER_NAME));
         String topicSuffix = createTopicSuffix(jmsCluster);
         init_standard(jmsCluster, topicSuffix, null, null, true);
         init_reliable(jmsCluster, topicSuffix, null, null, true);
         inited = true;
      } catch (Exception e) {
        // The failure is logged and not rethrown, and the stack trace is logged only at debug
        // level.
        log.error("Exception while creating JMS Event publishers: " + e.getMessage());
        if (log.isDebugEnabled()) {
          log.debug("Exception while creating JMS Event publishers: " + e.getMessage(), e);
        }
      }
   }
}
