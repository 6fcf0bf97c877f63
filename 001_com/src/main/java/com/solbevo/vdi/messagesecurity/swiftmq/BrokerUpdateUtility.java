/*
 * Callers set the parameters to send and the names to collect, call updateOverJms or
 * safeUpdateOverJms once, then read okResponseReceived and getReceivedParameter. updateOverJms
 * resets the results, builds and signs the request, publishes it, and then polls a temporary reply
 * topic. Each message is passed through acceptReply before it counts towards expectedReplies. Only
 * the first OK reply fills the received parameters; later OK replies and error replies are only
 * counted and logged. The result fields are overwritten on each run, so one instance holds the
 * outcome of its latest exchange only.
 */
package com.solbevo.vdi.messagesecurity.swiftmq;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * One signed request/reply exchange with the connection brokers over JMS, such as CHANGEKEY.
 * The request is a map message of the parameters to send plus a random NONCE, published on the
 * topic with a temporary reply topic. Each broker answers with a map message of the reply type,
 * correlated to the request, echoing the NONCE, with STATUS "OK" or "ERROR" and the parameters
 * asked for. Replies must be signed by a broker. The exchange ends when every expected broker has
 * answered, the timeout passes or the loop checker stops it.
 */
public class BrokerUpdateUtility {

    /**
     * Tells the exchange whether to keep waiting for replies.
     */
    public interface LoopChecker {
        /**
         * Asked before each wait of up to POLL_MILLIS; returning false ends the exchange quietly
         * with whatever replies arrived so far.
         */
        boolean isRunning();
    }

    private static final Logger log = Logger.getLogger(BrokerUpdateUtility.class);
    /**
     * Upper bound of one receive wait, so the deadline, the loop checker and interruption are
     * looked at about twice a second even when no reply comes.
     */
    private static final long POLL_MILLIS = 500;
    /**
     * Shared by all exchanges; each request gets a fresh 64-bit nonce, which acceptReply requires
     * a reply to echo.
     */
    private static final SecureRandom random = new SecureRandom();

    private final TopicSession session;
    private final String topicName;
    private final String requestType;
    private final String replyType;
    private final MessageSecurityHandler handler;
    private final int expectedReplies;
    private final long timeoutMillis;
    /**
     * Lifetime of the published request in milliseconds; the seven-argument constructor sets it to
     * the timeout, so an unanswered request expires about when the exchange gives up waiting.
     */
    private final long timeToLive;
    private final Map<String, String> toSend = new LinkedHashMap<>();
    private final Set<String> toReceive = new LinkedHashSet<>();
    /**
     * Filled only from the first OK reply; a name that reply lacks maps to null, which is what
     * MapMessage.getString returns for a missing item.
     */
    private final Map<String, String> received = new LinkedHashMap<>();
    private boolean okReceived;

    public BrokerUpdateUtility(TopicSession session, String topicName, String requestType, String replyType,
            MessageSecurityHandler handler, int expectedReplies, long timeoutMillis) {
        this(session, topicName, requestType, replyType, handler, expectedReplies, timeoutMillis, timeoutMillis);
    }

    public BrokerUpdateUtility(TopicSession session, String topicName, String requestType, String replyType,
            MessageSecurityHandler handler, int expectedReplies, long timeoutMillis, long timeToLive) {
        this.session = session;
        this.topicName = topicName;
        this.requestType = requestType;
        this.replyType = replyType;
        this.handler = handler;
        // At least one reply is always awaited: with 0 or a negative count the loop still runs
        // until one reply is accepted, the timeout passes or the checker stops it.
        this.expectedReplies = Math.max(1, expectedReplies);
        this.timeoutMillis = timeoutMillis;
        this.timeToLive = timeToLive;
    }

    public void addParameterToSend(String name, String value) {
        toSend.put(name, value);
    }

    public void addParameterToReceive(String name) {
        toReceive.add(name);
    }

    /**
     * @return true if at least one broker answered "OK"
     */
    public boolean okResponseReceived() {
        return okReceived;
    }

    /**
     * A parameter from the first OK reply, or null.
     */
    public String getReceivedParameter(String name) {
        return received.get(name);
    }

    /**
     * As {@link #updateOverJms(LoopChecker)}, logging instead of throwing any failure.
     */
    public void safeUpdateOverJms(LoopChecker checker) {
        try {
            updateOverJms(checker);
        } catch (InterruptedException e) {
            log.debug("{} exchange interrupted", requestType);
            // Thread.interrupted in the loop cleared the flag, so it is set again for the caller
            // to see.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("{} exchange failed: {}", requestType, e.getMessage());
            log.debug("{} exchange failed", requestType, e);
        }
    }

    /**
     * Sends the request and collects the replies.
     */
    public void updateOverJms(LoopChecker checker) throws JMSException, InterruptedException {
        // Cleared first, so a failed run never reports the OK or parameters of an earlier run on
        // the same instance.
        okReceived = false;
        received.clear();
        // The subscriber exists before the request is published, so a broker answering at once is
        // not missed.
        TemporaryTopic replyTopic = session.createTemporaryTopic();
        TopicSubscriber subscriber = session.createSubscriber(replyTopic);
        Topic topic = session.createTopic(topicName);
        TopicPublisher publisher = session.createPublisher(topic);
        try {
            String nonce = Long.toHexString(random.nextLong());
            MapMessage request = session.createMapMessage();
            request.setJMSType(requestType);
            request.setJMSReplyTo(replyTopic);
            for (Map.Entry<String, String> parameter : toSend.entrySet()) {
                request.setString(parameter.getKey(), parameter.getValue());
            }
            // Set after the caller's parameters, so a caller parameter named NONCE is overwritten.
            request.setString("NONCE", nonce);
            // Signing comes only after every parameter and the nonce are set.
            JMSMessageSecurity.signWithHandler(request, handler);
            // Non-persistent with a time-to-live: a request not taken in time is dropped by the
            // bus rather than kept.
            publisher.publish(request, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, timeToLive);
            // The message ID is assigned on publish, so it can only be read afterwards;
            // acceptReply compares it with each reply's correlation ID.
            String requestId = request.getJMSMessageID();
            log.debug("{} sent, waiting for {} replies", requestType, expectedReplies);

            int replies = 0;
            // Example: with a 10000 ms timeout and 3 expected replies, the loop ends on the third
            // accepted reply or after 10 s; as a receive can block up to 500 ms, the end can come
            // up to about half a second late.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (replies < expectedReplies && System.currentTimeMillis() < deadline && checker.isRunning()) {
                // The thrown InterruptedException leaves through the finally block, so the
                // publisher, subscriber and reply topic are still cleaned up.
                if (Thread.interrupted()) {
                    throw new InterruptedException(requestType + " interrupted");
                }
                Message reply = subscriber.receive(POLL_MILLIS);
                // Receive timeouts and rejected messages do not count towards expectedReplies.
                if (reply == null || !acceptReply(reply, requestId, nonce)) {
                    continue;
                }
                // Error replies count here too, so a broker that refuses still ends its part of
                // the wait.
                replies++;
                MapMessage map = (MapMessage) reply;
                String status = map.getString("STATUS");
                if ("OK".equalsIgnoreCase(status)) {
                    if (!okReceived) {
                        okReceived = true;
                        for (String name : toReceive) {
                            received.put(name, map.getString(name));
                        }
                    }
                } else {
                    log.warn("{} refused by {}: {} {}", requestType, map.getString("BROKERNAME"),
                            map.getString("ERRORCODE"), map.getString("ERRORMESSAGE"));
                }
            }
            log.debug("{} finished with {} replies, OK: {}", requestType, replies, okReceived);
        } finally {
            // The subscriber is closed before the temporary topic is deleted, as JMS refuses to
            // delete a temporary destination that still has consumers.
            publisher.close();
            subscriber.close();
            replyTopic.delete();
        }
    }

    /**
     * Checks go from cheapest to dearest: type, correlation, nonce, then signature. A reply or
     * request without a correlation or message ID skips the correlation check and rests on the
     * nonce.
     */
    private boolean acceptReply(Message reply, String requestId, String nonce) throws JMSException {
        if (!(reply instanceof MapMessage) || !replyType.equalsIgnoreCase(reply.getJMSType())) {
            log.debug("Ignoring unexpected reply of type {}", reply.getJMSType());
            return false;
        }
        if (requestId != null && reply.getJMSCorrelationID() != null && !requestId.equals(reply.getJMSCorrelationID())) {
            log.debug("Ignoring reply to another request");
            return false;
        }
        if (!nonce.equals(((MapMessage) reply).getString("NONCE"))) {
            log.warn("Ignoring {} with a wrong nonce", replyType);
            return false;
        }
        // The reply must validate with the broker identity as its expected sender, so a correctly
        // echoed nonce from another signer is still refused.
        if (!JMSMessageSecurity.validateAndCheckWithHandler(reply, MessageSecurityKeyStore.BrokerIdentity.toString(), handler)) {
            log.warn("Ignoring {} that failed validation", replyType);
            return false;
        }
        return true;
    }
}
