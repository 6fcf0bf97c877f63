/*
 * Collects the current user sessions by publishing a signed RequestCurrentSessions message on a
 * JMS topic and gathering the replies on a temporary topic until a timeout runs out.
 * getAllSessions drives the whole sequence: it sets the topic names, sizes the per-topic arrays in
 * init, and opens a session, publisher and temporary subscriber per topic in establishJms. It then
 * sends the requests, polls for replies, groups the session maps by lower-cased user ID and
 * releases the JMS objects. A reply may be JSON text or an ObjectMessage list, and each session
 * map is tagged with the replying server's name and type. getSessionInformation reduces that
 * grouped result to one AdminSessionInfo per capID. The per-topic arrays are instance fields that
 * every call overwrites, so concurrent calls on one instance would share them.
 */
package com.solbevo.vdi.common.admin;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;

public class CurrentSessions {

    /**
     * Keys of a session detail map: USER_ID is read from each reply entry, while SERVER_NAME and
     * SERVER_TYPE are written into each entry from the reply's message properties.
     */
    public static final String USER_ID = "userID";
    public static final String USER_NAME = "userName";
    public static final String DOMAIN_NAME = "domainName";
    public static final String USER_IDS = "userIDs";
    public static final String SERVER_NAME = "serverName";
    public static final String SERVER_TYPE = "serverType";
    /**
     * Only these two SERVER_TYPE values are mapped to an AdminSessionInfo.ServerType; any other
     * value leaves the type null.
     */
    public static final String SERVER_TYPE_ICE = "ice";
    public static final String SERVER_TYPE_PORTAL = "portal";
    /**
     * Names of the JMS string properties that identify the replying server on request and reply
     * messages.
     */
    private static final String SERVER_PROPERTY = "Server";
    private static final String SERVER_TYPE_PROPERTY = "ServerType";
    private static final Logger log = Logger.getLogger(CurrentSessions.class);
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Jackson target type List<Map<String, Object>>, so readValue yields string-keyed maps instead
     * of an untyped list.
     */
    private static final JavaType SESSION_LIST_TYPE = JSON_MAPPER.getTypeFactory()
            .constructCollectionType(List.class, JSON_MAPPER.getTypeFactory()
                    .constructMapType(Map.class, String.class, Object.class));
    private static final String TYPE_PROPERTY = "Type";
    private static final String REQUEST_CURRENT_SESSIONS = "RequestCurrentSessions";
    private static final String TEXT_MESSAGE_REPLY = "TextMessageReply";
    private static final String ERROR_TYPE = "Error";
    /**
     * The only topic queried; getAllSessions resets topicNames to this single entry on every call.
     */
    private static final String ICE_TOPIC = "topic/IceTunnelTopic";
    /**
     * Parallel arrays indexed by topic position: establishJms fills slot i for topicNames[i], and
     * releaseJmsResource(i) closes and clears it.
     */
    private String[] topicNames;
    private TopicConfig[] topicConfigs;
    private TopicSession[] topicSessions;
    private TopicPublisher[] publishers;
    private TemporaryTopic[] replyTos;
    private TopicSubscriber[] tempSubs;
    /**
     * Total reply wait in milliseconds, also split evenly across topics as the per-receive
     * timeout.
     */
    private long timeout = 5000;
    /**
     * TreeMap from lower-cased userID to that user's session maps, so users iterate in sorted
     * order; replaced on each getAllSessions call.
     */
    private Map<String, ArrayList<Map<String, Object>>> allSessionsByUser = null;

    /**
     * Scans each session map for server type, server name and capID, leaving the key loop early
     * once all three are found. Entries that share a capID merge into one AdminSessionInfo. For
     * example, two maps with capID "c1" from servers "a" and "b" give one entry holding two
     * session entries.
     */
    Map<String, AdminSessionInfo> getSessionInformation() {
        Map<String, AdminSessionInfo> sessions = new HashMap<>();

        Map<String, ArrayList<Map<String, Object>>> knownSessions = getAllSessions();

        for (String val : knownSessions.keySet()) {
            ArrayList<Map<String, Object>> sessionEntryList = knownSessions.get(val);

            Iterator<Map<String, Object>> arrayIter = sessionEntryList.iterator();
            while (arrayIter.hasNext()) {
                // Reset for every session map so values from the previous entry never carry over.
                AdminSessionInfo.ServerType serverType = null;
                String serverName = null;
                String capID = null;

                Map<String, Object> sessionValueMap = arrayIter.next();
                Iterator<String> sessionValueIter = sessionValueMap.keySet().iterator();
                while (sessionValueIter.hasNext()) {
                    String key = sessionValueIter.next();
                    Object o = sessionValueMap.get(key);
                    if (SERVER_TYPE.equals(key)) {
                        if (SERVER_TYPE_ICE.equals(o)) {
                            serverType = AdminSessionInfo.ServerType.SERVER_SG;
                        } else if (SERVER_TYPE_PORTAL.equals(o)) {
                            serverType = AdminSessionInfo.ServerType.SERVER_CB;
                        }
                    }

                    if (SERVER_NAME.equals(key)) {
                        // The cast assumes the value is a String; a different type would throw
                        // ClassCastException out of this method.
                        serverName = (String) o;
                    }

                    if ("capID".equals(key)) {
                        capID = (String) o;
                    }

                    if (serverName != null && serverType != null && capID != null) {
                        break;
                    }
                }

                // Server type is not required here, so a session with an unknown type is still
                // added with a null type.
                if (serverName != null && capID != null) {
                    AdminSessionInfo sessionInfo = sessions.get(capID);
                    if (sessionInfo == null) {
                        sessionInfo = new AdminSessionInfo();
                        sessions.put(capID, sessionInfo);
                    }

                    sessionInfo.addSessionEntry(serverName, serverType);
                }
            }
        }

        return sessions;
    }

    /**
     * Takes effect on the next getAllSessions call; a value of zero or less makes the reply loop
     * end at once, so no replies are collected.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Map<String, ArrayList<Map<String, Object>>> getAllSessions() {
        // Set before init because init sizes every per-topic array from this length.
        topicNames = new String[]{ICE_TOPIC};

        init();

        // Created before the JMS setup, so a failed establishJms returns an empty map rather than
        // null or the previous result.
        allSessionsByUser = new TreeMap<>();
        if (establishJms()) {
            // send out the management messages
            List<Map<String, Object>>[] sessionDetails = new ArrayList[topicNames.length];
            try {
                // create and send management requests for each topic
                for (int i = 0; i < topicNames.length; i++) {
                    TextMessage msg = topicSessions[i].createTextMessage();
                    msg.setStringProperty(TYPE_PROPERTY, REQUEST_CURRENT_SESSIONS);
                    msg.setStringProperty(SERVER_TYPE_PROPERTY, null);
                    msg.setStringProperty(SERVER_PROPERTY, null);
                    // Sets the reply-format flag on the request; the receive loop below still
                    // handles both text and object replies.
                    msg.setBooleanProperty(TEXT_MESSAGE_REPLY, true);
                    // Replies are addressed to this topic's temporary topic, which only
                    // tempSubs[i] reads.
                    msg.setJMSReplyTo(replyTos[i]);
                    // Signing has to happen before publish, because the message is sent with
                    // whatever properties it has at that moment.
                    JMSMessageSecurity.signWithDefaultHandler(msg);
                    publishers[i].publish(msg);

                    sessionDetails[i] = new ArrayList<>();
                }

                // wait for and receive replies
                long startTime = System.currentTimeMillis();
                // The length check keeps the division below from dividing by zero. With timeout
                // 5000 and one topic, each receive waits up to 5000 ms, so a receive started at
                // 4999 ms can stretch the total to almost 10 seconds.
                while (System.currentTimeMillis() - startTime < timeout && topicNames.length > 0) {
                    for (int i = 0; i < topicNames.length; i++) {
                        Message received = tempSubs[i].receive(timeout / topicNames.length);

                        // receive returns null when its wait ends with no message; null matches
                        // neither type test and falls to the final else branch.
                        if (received instanceof TextMessage textMessage) {
                            TextMessage reply = textMessage;

                            String replyType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, TYPE_PROPERTY);
                            // Error replies are logged and dropped without validation, and they
                            // add no sessions.
                            if (ERROR_TYPE.equals(replyType)) {
                                // got an error
                                String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_PROPERTY);
                                log.error("Received error reply for RequestCurrentSessions from {}: {}", serverName, reply.getText());
                            } else {
                                // Validation runs before the body is parsed; continue moves
                                // straight on to the next topic index.
                                if (!JMSMessageSecurity.validateAndCheckType(reply, Identity.IdentityType.TUNNEL)) {
                                    log.error("Message validation failed, ignoring reply: {}",
                                            JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_PROPERTY));
                                    continue;
                                }
                                try {

                                    // Jackson parse failures are IOExceptions, so a malformed body
                                    // is logged below and skipped without ending the loop.
                                    List<Map<String, Object>> sessionsList = JSON_MAPPER.readValue(reply.getText(), SESSION_LIST_TYPE);

                                    // got a valid reply
                                    String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_PROPERTY);
                                    String serverType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(reply, SERVER_TYPE_PROPERTY);

                                    // The server name and type from the message properties
                                    // overwrite any same-named keys already in the reply's maps.
                                    for (Map<String, Object> sessionDetailHash : sessionsList) {
                                        sessionDetailHash.put(SERVER_NAME, serverName);
                                        sessionDetailHash.put(SERVER_TYPE, serverType);
                                        sessionDetails[i].add(sessionDetailHash);
                                    }

                                    log.debug("{} sessions added for server: {}", sessionsList.size(), serverName);
                                } catch (IOException ioe) {
                                    log.error("Unable to parse sessions reply, ignoring the message: {}", ioe.getMessage());
                                }
                            }
                        } else if (received instanceof ObjectMessage objectMessage) {
                            String serverName = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(objectMessage, SERVER_PROPERTY);
                            String serverType = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(objectMessage, SERVER_TYPE_PROPERTY);

                            log.trace("ObjectMessage reply received from server {} of server type {}", serverName, serverType);

                            // The policy is checked before validation and before getObject, so a
                            // disallowed reply's payload is never read.
                            if (JmsReplyPolicy.objectMessageRepliesDisallowed()) {
                                log.warn("ObjectMessage replies are disallowed, discarding sessions reply from {}", serverName);
                                continue;
                            }
                            if (!JMSMessageSecurity.validateAndCheckType(objectMessage, Identity.IdentityType.TUNNEL)) {
                                log.error("Message validation failed, ignoring reply: {}", serverName);
                                continue;
                            }

                            try {
                                Object payload = objectMessage.getObject();
                                // Only the outer List type is checked. A non-map element throws a
                                // ClassCastException, caught below, after the earlier elements
                                // have already been added.
                                if (payload instanceof List<?>) {
                                    @SuppressWarnings("unchecked")
                                    List<Map<String, Object>> sessionsList = (List<Map<String, Object>>) payload;

                                    for (Map<String, Object> sessionDetailHash : sessionsList) {
                                        sessionDetailHash.put(SERVER_NAME, serverName);
                                        sessionDetailHash.put(SERVER_TYPE, serverType);
                                        sessionDetails[i].add(sessionDetailHash);
                                    }

                                    log.debug("{} sessions added for server: {} (ObjectMessage)", sessionsList.size(), serverName);
                                } else {
                                    log.error("Unexpected ObjectMessage payload type while waiting for RequestCurrentSessions: {}",
                                            payload != null ? payload.getClass().getName() : "null");
                                }
                            } catch (Exception e) {
                                log.error("Unable to parse ObjectMessage sessions reply: {}", e.getMessage());
                            }
                        } else {
                            // Also reached after a receive timeout, when received is null.
                            log.debug("Ignoring reply of unexpected type while waiting for " + "RequestCurrentSessions: {}", received);
                        }
                    }
                }

                // add all received replies to user hash
                for (int i = 0; i < topicNames.length; i++) {
                    // Each userID is lower-cased and written back into the map, so "Bob" and "bob"
                    // end up in one list under "bob".
                    for (Map<String, Object> sessionDetailHash : sessionDetails[i]) {
                        String userID = (String) sessionDetailHash.get(USER_ID);
                        if (userID != null) {
                            userID = userID.toLowerCase();
                            sessionDetailHash.put(USER_ID, userID);

                            addToMap(allSessionsByUser, userID, sessionDetailHash);
                        } else {
                            log.error("can't add session with null userID: " + sessionDetailHash);
                        }
                    }
                }
            } catch (JMSException jex) {
                // A JMSException skips the grouping step, so the returned map stays empty even if
                // some replies arrived; resources are still released below.
                log.error("Problem with RequestCurrentSessions message(s)", jex);
            }

            // release the JMS resources
            releaseJmsResources();
        }

        return allSessionsByUser;
    }

    /**
     * Opens the JMS objects for each topic, allowing two attempts per topic. It returns false if
     * the cluster lookup fails or a topic fails twice, and getAllSessions then skips the request.
     */
    private boolean establishJms() {
        JMSCluster jmsCluster = null;
        int i;

        // establish the JMS cluster
        try {
            log.debug("attempting to get JMSCluster instance");
            jmsCluster = JMSCluster.getInstance();
            log.debug("got JMSCluster, routers: " + jmsCluster.getRouters());
        } catch (Exception ex) {
            log.error("Could not establish connection to JMS", ex);
            return false;
        }

        // create the topic connections and temp subs
        for (i = 0; i < topicNames.length; i++) {
            // On the first failure the partly built objects are released and the config
            // invalidated before a second attempt; a failure on the second attempt returns false.
            for (int tries = 0; tries < 2; tries++) {
                try {
                    // create a TopicSession and a TopicPublisher
                    topicConfigs[i] = jmsCluster.getTopicConfig(topicNames[i]);

                    log.debug("connection established to routerId: "
                            + topicConfigs[i].getRouterId());

                    topicSessions[i] = topicConfigs[i].getConnection()
                            .createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
                    publishers[i] = topicSessions[i].createPublisher(topicConfigs[i]
                            .getTopic());

                    log.debug("ready to publish on topic: " + topicNames[i]);
                    // create a temporary topic and a TopicSubscriber
                    replyTos[i] = topicSessions[i].createTemporaryTopic();
                    tempSubs[i] = topicSessions[i].createSubscriber(replyTos[i]);

                    log.debug("temporary topic created and subscribed to: "
                            + replyTos[i]);
                    // Messages are not delivered to the subscriber until the connection is
                    // started, so this must come before any receive.
                    topicConfigs[i].getConnection().start();
                    break;
                } catch (Exception ex) {
                    // release resources for this topic name
                    log.debug("caught JMS exception, will " + "attempt to reconnect", ex);
                    // Clears any session, publisher or subscriber made before the failure, so the
                    // retry starts from empty slots.
                    releaseJmsResource(i);

                    // get a new Topic/Connection and try again
                    log.debug("invalidating TopicConfig, Topic: "
                            + topicNames[i]);
                    // The failed config is handed to invalTopicConfig before the next
                    // getTopicConfig call in the retry.
                    jmsCluster.invalTopicConfig(topicConfigs[i]);
                    if (tries == 1) {
                        log.debug("Could not establish connection to "
                                + "Topic: " + topicNames[i], ex);
                        return false;
                    }
                    topicConfigs[i] = null;
                }
            }
        }

        return true;
    }

    /**
     * Allocates fresh, all-null per-topic arrays; it must run after topicNames is set and before
     * establishJms writes into them.
     */
    private void init() {
        topicConfigs = new TopicConfig[topicNames.length];
        topicSessions = new TopicSession[topicNames.length];
        publishers = new TopicPublisher[topicNames.length];
        replyTos = new TemporaryTopic[topicNames.length];
        tempSubs = new TopicSubscriber[topicNames.length];
    }

    // release all JMS resources for all topics
    private void releaseJmsResources() {
        // Releases every slot; slots that are already null are skipped inside releaseJmsResource.
        for (int i = 0; i < topicNames.length; i++) {
            releaseJmsResource(i);
        }
    }

    // release all JMS resources for a specific topic
    private void releaseJmsResource(int i) {
        // close the publisher
        if (publishers[i] != null) {
            // Each close has its own try so that one failure does not stop the remaining objects
            // from being closed.
            try {
                publishers[i].close();
            } catch (JMSException ex) {
                log.error(ex);
            }
        }

        // close the subscriber
        if (tempSubs[i] != null) {
            try {
                tempSubs[i].close();
            } catch (JMSException ex) {
                log.error(ex);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("deleting temporary topic: " + replyTos[i]);
        }

        // delete the temporary topic
        if (replyTos[i] != null) {
            try {
                // The subscriber was closed first because JMS will not delete a temporary topic
                // that still has active consumers.
                replyTos[i].delete();
            } catch (JMSException ex) {
                log.error(ex);
            }
        }

        // close the Session
        if (topicSessions[i] != null) {
            try {
                topicSessions[i].close();
            } catch (JMSException ex) {
                log.error(ex);
            }
        }

        // set all fields to null
        topicSessions[i] = null;
        // Clearing the slots lets a later release or retry skip objects that are already closed;
        // topicConfigs[i] is not cleared here.
        replyTos[i] = null;
        tempSubs[i] = null;
        publishers[i] = null;
    }

    /**
     * Appends subMap to the list stored under key, creating and storing a one-element list the
     * first time a key is seen.
     */
    private void addToMap(Map<String, ArrayList<Map<String, Object>>> mainMap, String key, Map<String, Object> subMap) {
        ArrayList<Map<String, Object>> list = mainMap.get(key);
        if (list != null) {
            list.add(subMap);
        } else {
            list = new ArrayList<>();
            list.add(subMap);

            mainMap.put(key, list);
        }
    }
}
