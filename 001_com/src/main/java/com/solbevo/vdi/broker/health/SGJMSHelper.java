/*
 * Sends signed requests to the ICE servers over the JMS topic topic/IceTunnelTopic and gathers
 * their replies on a private temporary topic. Each public call first runs establishJms, which
 * builds or reuses the class-wide TopicConfig and opens this instance's session, publisher, reply
 * topic and subscriber. It then publishes one request naming that reply topic and polls the
 * subscriber until timeoutMillis has passed (or, for cycleCertificate, until the target reports
 * success). It always ends with closeJms. Only replies whose ServerType is ice and that pass the
 * TUNNEL signature check are used. The TopicConfig is shared by every instance under a lock, while
 * the per-call JMS objects live in instance fields.
 */
package com.solbevo.vdi.broker.health;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.common.admin.JmsReplyPolicy;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity.IdentityType;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

/**
 * Helper class to send secure gateway JMS messages.
 */
public class SGJMSHelper
{
    private static final Logger logger = Logger.getLogger(SGJMSHelper.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Target type for JSON replies: a map from String keys to whatever Jackson builds for each
     * value, such as strings, numbers, nested maps and lists.
     */
    private static final JavaType mapType = objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);

    // Guards creation of the shared topicConfig
    private static Object lock = new Object();
    /**
     * Shared by all instances and created lazily under lock in establishJms. A failed attempt that
     * used it closes it and sets it back to null, so the next attempt builds a new one.
     */
    private static TopicConfig topicConfig = null;

    /**
     * Per-call JMS objects: set by establishJms, used by the request methods, then closed and
     * nulled by closeJms.
     */
    private TopicSession session = null;
    private TopicPublisher publisher = null;
    private TemporaryTopic replyTopic = null;
    private TopicSubscriber subscriber = null;
    /**
     * Total time, in milliseconds, that a request waits for replies, counted from just after
     * publishing.
     */
    private long timeoutMillis = 5000L;

    /**
     * Affects later requests only. Zero or a negative value ends the wait loops before the first
     * receive, so no reply is read.
     */
    public void setTimeout(long ms)
    {
        timeoutMillis = ms;
    }

    /**
     * Tell the ICE servers to cycle their JMS certificates and wait for the
     * target server to report success.
     * 
     * @param target the server to target.
     * @return true if request is successful
     */
    public final boolean cycleCertificate(final String target)
    {
        // Stays false when JMS cannot be set up, when JMS fails, or when no matching SUCCEEDED
        // reply arrives before the deadline.
        boolean succeeded = false;
        if (establishJms())
        {
            try
            {
                final TextMessage request = session.createTextMessage();
                request.setStringProperty("Type", "CycleJmsCertificate");
                request.setStringProperty("ServerType", "ice");
                // Names the target, yet the request is published on the shared topic; the loop
                // below still filters replies by this name.
                request.setStringProperty("Server", target);
                // Replies go to this instance's temporary topic, so only this call's subscriber
                // sees them.
                request.setJMSReplyTo(replyTopic);

                //Sign the message
                JMSMessageSecurity.signWithDefaultHandler(request);

                if (logger.isTraceEnabled())
                {
                    logger.trace("Publishing request to cycle JMS Certificates to all ICE servers");
                }
                publisher.publish(request);

                // The deadline is fixed once. With 5000 ms and a reply after 1200 ms, the next
                // receive waits at most 3800 ms, so unrelated replies never extend the total wait.
                final long maxWait = com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis() + timeoutMillis;
                for (long timeOut = (maxWait - com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis());
                        timeOut > 0; timeOut = (maxWait - com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis()))
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Waiting for response from ICE servers with timeout: " + timeOut);
                    }
                    // receive returns null when the remaining time runs out. Null is not a
                    // TextMessage, and the recomputed timeout then ends the loop.
                    final Message reply = subscriber.receive(timeOut);
                    if (reply instanceof TextMessage)
                    {
                        final TextMessage reply1 = (TextMessage) reply;
                        final String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply1, "Server");
                        final String serverType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply1, "ServerType");
                        if (logger.isTraceEnabled())
                        {
                            logger.trace("Message reply of type " + serverType + " received from server " + serverName);
                        }
                        if ("ice".equals(serverType))
                        {
                            // Replies from other ICE servers are consumed and dropped. Only the
                            // target's reply, matched ignoring case, can end the wait.
                            if (target.equalsIgnoreCase(serverName))
                            {
                                // Validate message reply signature
                                if (!JMSMessageSecurity.validateAndCheckType(reply1, IdentityType.TUNNEL))
                                {
                                    logger.error("Message validation failed, ignoring reply: " + serverName);
                                }
                                else
                                {
                                    final String val = reply1.getText();
                                    // Any other text is ignored and the wait continues to the
                                    // deadline.
                                    if ("SUCCEEDED".equalsIgnoreCase(val))
                                    {
                                        succeeded = true;
                                        break;
                                    }

                                }
                            }
                        }

                    }
                }
            }
            catch (JMSException e)
            {
                logger.error("Problem with CycleJmsCertificate message", e);
            }
            finally
            {
                closeJms();
            }
        }

        return succeeded;
    }

    /**
     * Get the current status of the secure gateway servers. Each server
     * replies with its status as a JSON object, which is parsed into a map.
     * 
     * @return a map of server states by name. List may be empty.
     */
    public Map<String, Map<String, Object>> getServerInfo()
    {
        final Map<String, Map<String, Object>> info = new HashMap<>();

        if (establishJms())
        {
            try
            {
                final TextMessage request = session.createTextMessage();
                request.setStringProperty("Type", "RequestCurrentStatus");
                request.setStringProperty("ServerType", "ice");
                // Unlike cycleCertificate, no server is named, so every ICE server that receives
                // the request may reply.
                request.setStringProperty("Server", null);
                // Sets the TextMessageReply flag; ObjectMessage replies are still handled below,
                // subject to JmsReplyPolicy.
                request.setBooleanProperty("TextMessageReply", true);
                request.setJMSReplyTo(replyTopic);

                //Sign the message
                JMSMessageSecurity.signWithDefaultHandler(request);

                if (logger.isTraceEnabled())
                {
                    logger.trace("Publishing request for info to all ICE servers");
                }
                publisher.publish(request);

                // Poll for replies until the time-out
                final long maxWait = com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis() + timeoutMillis;
                // The loop has no early exit, so once JMS is up each call lasts about
                // timeoutMillis, however many servers reply.
                for (long timeOut = maxWait - com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis();
                        timeOut > 0; timeOut = maxWait - com.solbevo.vdi.commonutils.TimeUtil.getElapsedTimeMillis())
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Waiting for response from ICE servers with timeout: {}", timeOut);
                    }

                    final Message reply = subscriber.receive(timeOut);
                    if (reply instanceof TextMessage)
                    {
                        // Get the server and server type, log them both
                        final TextMessage reply1 = (TextMessage) reply;
                        final String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply1, "Server");
                        final String serverType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply1, "ServerType");
                        logger.trace("TextMessage reply received from server {} of server type {}", serverName, serverType);

                        // only accept replies from ICE servers
                        if ("ice".equals(serverType))
                        {
                            // Validate message reply signature
                            if (!JMSMessageSecurity.validateAndCheckType(reply1,
                                    IdentityType.TUNNEL))
                            {
                                logger.error("Message validation failed, ignoring reply: {}",
                                        serverName);
                            }
                            else
                            {
                                /* Record the returned server's JSON status in a map */
                                try
                                {
                                    // Malformed or non-object JSON throws an IOException, and only
                                    // this reply is skipped. A later reply under the same server
                                    // name replaces the earlier map.
                                    final Map<String, Object> m = objectMapper.readValue(reply1.getText(), mapType);
                                    info.put(serverName, m);
                                }
                                catch (IOException e)
                                {
                                    logger.error("Unable to parse status reply from {}, ignoring: {}",
                                            serverName,
                                            e.getMessage());
                                }
                            }
                        }
                        else
                        {
                            logger.debug("Ignoring TextMessage reply from unexpected server type {} (server {})",
                                    serverType,
                                    serverName);
                        }
                    }
                    else if (reply instanceof ObjectMessage)
                    {
                        final ObjectMessage reply2 = (ObjectMessage) reply;
                        final String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply2, "Server");
                        final String serverType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply2, "ServerType");
                        logger.trace("ObjectMessage reply received from server {} of server type {}", serverName, serverType);
                        // The policy check comes before the server type check, so a disallowed
                        // ObjectMessage is dropped whatever its sender.
                        if (JmsReplyPolicy.objectMessageRepliesDisallowed())
                        {
                            logger.warn("ObjectMessage replies are disallowed, discarding status reply from {}", serverName);
                        }
                        else if ("ice".equals(serverType))
                        {
                            // Validate message reply signature
                            if (!JMSMessageSecurity.validateAndCheckType(reply2, IdentityType.TUNNEL))
                            {
                                logger.error("Message validation failed, ignoring reply: {}", serverName);
                            }
                            else
                            {
                                try
                                {
                                    final Serializable o = reply2.getObject();
                                    // Only Map payloads are kept, cast unchecked to Map<String,
                                    // Object>; their key and value types are not verified here.
                                    if (o instanceof Map)
                                    {
                                        info.put(serverName, (Map<String, Object>) o);
                                    }
                                    else
                                    {
                                        logger.error("Unexpected ObjectMessage payload type from {}: {}",
                                                serverName,
                                                o != null ? o.getClass().getName() : "null");
                                    }
                                }
                                catch (final Exception e)
                                {
                                    logger.error("Unable to parse ObjectMessage status reply from {}: {}",
                                            serverName,
                                            e.getMessage());
                                }
                            }
                        }
                        else
                        {
                            logger.debug("Ignoring ObjectMessage reply from unexpected server type {} (server {})",
                                    serverType,
                                    serverName);
                        }
                    }
                    else
                    {
                        // This branch also receives the null that receive returns at the deadline,
                        // which is logged here before the loop ends.
                        logger.debug("Ignoring reply of unexpected type while waiting for RequestCurrentStatus: {}",
                                reply);
                    }
                }
            }
            catch (JMSException e)
            {
                // A JMS failure stops the polling early, but the replies already put into info are
                // still returned.
                logger.error("Problem with RequestCurrentStatus message(s): {}",
                        e.getMessage());
            }
            finally
            {
                closeJms();
            }
        }

        // Empty when JMS could not be established or no valid reply arrived.
        return info;
    }

    /**
     * Prepares this instance for one request, making at most two attempts. An attempt that throws
     * closes its partial objects and the TopicConfig it used, then retries. Failure to obtain the
     * JMSCluster instance returns false at once, without a retry.
     */
    private boolean establishJms()
    {
        int retryCount = 0;
        // retry once if it fails
        while (retryCount < 2)
        {
            TopicConfig config = null;
            try
            {
                synchronized (lock)
                {
                    // Created once for all instances; later calls reuse it until a failed attempt
                    // discards it.
                    if (topicConfig == null)
                    {
                        JMSCluster jmsCluster;
                        try
                        {
                            logger.trace("attempting to get JMSCluster instance");
                            jmsCluster = JMSCluster.getInstance();
                            if (logger.isTraceEnabled())
                            {
                                logger.trace("got JMSCluster, routers: " + jmsCluster.getRouters());
                            }
                        }
                        catch (final Exception ex)
                        {
                            logger.debug("Could not establish connection to JMS", ex);
                            logger.error("Could not establish connection to JMS");
                            // Returning inside the synchronized block releases the lock, and this
                            // path skips the second attempt.
                            return false;
                        }
                        topicConfig = jmsCluster.createTopicConfig("topic/IceTunnelTopic");
                    }
                    // Kept in a local so the catch block can tell whether the shared config is
                    // still the one this attempt used.
                    config = topicConfig;
                }
                if (logger.isTraceEnabled())
                {
                    logger.trace("connection established to routerId: " + config.getRouterId());
                }

                // Non-transacted, auto-acknowledged session on the shared connection. The
                // connection belongs to the TopicConfig and is not closed by closeJms.
                session = config.getConnection().createTopicSession(false,
                        Session.AUTO_ACKNOWLEDGE);
                publisher = session.createPublisher(config.getTopic());
                if (logger.isTraceEnabled())
                {
                    logger.trace("ready to publish on topic: " + "topic/IceTunnelTopic");
                }

                // Create topic for reply
                replyTopic = session.createTemporaryTopic();
                // The temporary topic lives only as long as its connection, and the request's
                // reply-to points at it. The connection start just below is what lets this
                // subscriber receive: a JMS connection delivers nothing to consumers until
                // started, and starting one that is already started is ignored.
                subscriber = session.createSubscriber(replyTopic);
                if (logger.isTraceEnabled())
                {
                    logger.trace("temporary topic created and subscribed to: " + replyTopic);
                }
                // Start receiving messages
                config.getConnection().start();
                break;
            }
            catch (Exception e)
            {
                logger.debug("establishJms: caught JMS exception, will attempt to reconnect: " + e);
                // Frees whatever this attempt had opened before the retry.
                closeJms();
                synchronized (lock)
                {
                    // Only the config this attempt used is closed; if another thread has already
                    // replaced it, the new one is left alone.
                    if (topicConfig != null && topicConfig == config)
                    {
                        logger.trace("Closing TopicConfig, Topic: " + "topic/IceTunnelTopic");
                        topicConfig.close();
                        topicConfig = null;
                    }
                }
                retryCount++;
            }
        }

        // Return true if connection was established
        if (topicConfig != null)
        {
            // The shared field is tested rather than the local config. After two failed attempts
            // it is null, and the method returns false below.
            return true;
        }
        return false;
    }

    /**
     * Releases this instance's per-call objects in order. Each failure is logged, and the
     * remaining steps still run.
     */
    private void closeJms()
    {
        if (publisher != null)
        {
            try
            {
                publisher.close();
            }
            catch (JMSException e)
            {
                logger.error(e);
            }
        }
        if (subscriber != null)
        {
            try
            {
                subscriber.close();
            }
            catch (JMSException e)
            {
                logger.error(e);
            }
        }
        if (replyTopic != null)
        {
            try
            {
                // Deleted only after the subscriber is closed, since JMS refuses to delete a
                // temporary topic that still has consumers.
                replyTopic.delete();
            }
            catch (JMSException e)
            {
                logger.error(e);
            }
        }
        if (session != null)
        {
            try
            {
                session.close();
            }
            catch (JMSException e)
            {
                logger.error(e);
            }
        }
        // Nulling lets closeJms run twice harmlessly and makes the next establishJms start from
        // scratch.
        session = null;
        replyTopic = null;
        subscriber = null;
        publisher = null;
    }
}
