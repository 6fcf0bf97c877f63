/*
 * Carries the result of a querySessions exchange in three maps: sessions, session counts, and
 * per-pod count maps keyed by pod id and then by entitlement id. packVipaBody adds the three maps
 * to the base body, serializePayload gzips the base JSON text and Base64-encodes it, and
 * deserializePayload undoes both steps before parsing the JSON. unpackVipaBody rebuilds the maps
 * only when the status is OK, converting parsed numbers to ints, and sets them to empty maps
 * otherwise. On the sending side, processMessage merges every extracted sub-reply into this one,
 * so on a duplicate key the later reply's value wins.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.linkedmode.JsonUtil;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/*
 * QuerySessionsReply vipa message
 */
public class QuerySessionsVipaReply extends VipaReply {

    private static final Logger logger = Logger.getLogger(QuerySessionsVipaReply.class);

    public static final String MESSAGE_TYPE = "querySessionsReply";
    /**
     * The same charset is used to compress and to decompress, so the characters survive the round
     * trip.
     */
    private static final Charset charset = Charset.forName("UTF-8");

    // well known field names
    private final String sessionsKey = "sessions";
    private final String sessionCountsKey = "sessionCounts";
    private final String brokeringPodToSessionCountMapKey = "brokeringPodToSessionCountMap";

    /**
     * Each value is expected to be a List, because countSessions casts every value to List.
     */
    private Map<String, Object> sessions = new HashMap<>();
    /**
     * On the request side this holds either the counts returned by querySessions or, in monitoring
     * mode, one pod id mapped to its total count.
     */
    private Map<String, Integer> sessionCounts = new HashMap<>();
    /**
     * The outer key is a pod id and the inner map maps entitlement ids to session counts.
     */
    private Map<String, Map<String, Integer>> brokeringPodToSessionCountMap = new HashMap<>();

    public QuerySessionsVipaReply(boolean breadcrumbTrail) {
        super(MESSAGE_TYPE, breadcrumbTrail);
    }

    public QuerySessionsVipaReply() throws VipaException {
        super(MESSAGE_TYPE);
    }

    public Map<String, Object> getSessions() { return sessions; }

    /**
     * putAll replaces the value of a key that is already present instead of combining them, e.g.
     * {e1:[a]} plus {e1:[b]} leaves {e1:[b]}.
     */
    public void addSessions(Map<String, Object> sessions) {
        this.sessions.putAll(sessions);
    }

    public Map<String, Integer> getSessionCounts() {
        return sessionCounts;
    }

    /**
     * Counts for a duplicate key are overwritten, not summed: {e1:2} plus {e1:3} gives {e1:3}.
     */
    public void addSessionCounts(Map<String, Integer> sessionCounts) {
        this.sessionCounts.putAll(sessionCounts);
    }

    public Map<String, Map<String, Integer>> getBrokeringPodToSessionCountMap() {
        return brokeringPodToSessionCountMap;
    }

    /**
     * If a pod id is already present, its whole inner map is replaced by the incoming one.
     */
    public void addBrokeringPodToSessionCountMap(Map<String, Map<String, Integer>> brokeringPodToSessionCountMap) {
        this.brokeringPodToSessionCountMap.putAll(brokeringPodToSessionCountMap);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
        // These keys must match the ones unpackVipaBody reads, or the receiver finds null and logs
        // the data as missing.
        Map<String, Object> fields = super.packVipaBody();
        fields.put(sessionsKey, this.sessions);
        fields.put(sessionCountsKey, this.sessionCounts);
        fields.put(brokeringPodToSessionCountMapKey, this.brokeringPodToSessionCountMap);
        return fields;
    }

    /*
     * overriding serializePayload and deserializePayload methods to enable zip compression
     */
    @Override
    protected String serializePayload(Map<String, Object> fields) throws VipaException {
        // The base class produces the plain JSON text, and the rest of this method wraps it in
        // gzip and Base64.
        String payload = super.serializePayload(fields);
        if (logger.isTraceEnabled()) {
            logger.trace("Payload size: " + payload.length());
        }
        GZIPOutputStream zipOut = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            zipOut = new GZIPOutputStream(byteOut);
            // finish() writes the gzip trailer into byteOut before toByteArray is read, and
            // without it the bytes could not be decompressed.
            zipOut.write(payload.getBytes(charset));
            zipOut.finish();

            // create base64 string representation of the compressed result
            payload = Base64.encodeToString(byteOut.toByteArray());
            if (logger.isTraceEnabled()) {
                logger.trace("Compressed payload size: " + payload.length());
            }
            return payload;
        } catch (Exception e) {
            final String errorMsg = "LMV: Unable to serialize queried sessions";
            logger.error(errorMsg);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Unable to serialize payload of size " + payload.length() + " for querySession response.", e);
            }
            throw new VipaException("LMV: Error serializing queried sessions");
        } finally {
            // Closing the gzip stream also closes byteOut, and an error on close is only logged,
            // so an encoded result is still returned.
            if (null != zipOut) {
                try {
                    zipOut.close();
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("LMV: Error closing zip stream writer:" + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    protected Map<String, Object> deserializePayload(String payload) throws VipaException {
        if (logger.isTraceEnabled()) {
            logger.trace("Compressed payload size: " + payload.length());
        }
        // This call is outside the try, so anything it throws skips the handler below and is not
        // turned into the fixed VipaException.
        byte[] decodedPayload = Base64.decodeFromString(payload);
        BufferedReader stream = null;
        try {
            GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(decodedPayload));
            stream = new BufferedReader(new InputStreamReader(zipStream, charset));
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine drops the line terminators, so the lines are joined back without line
            // breaks.
            while (null != (line = stream.readLine())) {
                buffer.append(line);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Payload size: " + buffer.length());
            }
            // The JSON is parsed into a raw Map, so numbers arrive as generic Number values and
            // unpackVipaBody converts them.
            return JsonUtil.fromJson(buffer.toString(), Map.class);
        } catch (Exception e) {
            final String errorMsg = "LMV: Unable to deserialize queried sessions";
            logger.error(errorMsg);
            if (logger.isDebugEnabled()) {
                logger.debug("LMV: Unable to deserialize compressed payload of size " + payload.length() + " for querySession response.", e);
            }
            throw new VipaException("LMV: Error deserializing queried sessions");
        } finally {
            // Closing the reader also closes the gzip and byte streams under it.
            if (null != stream) {
                try {
                    stream.close();
                } catch (Exception e) {
                    logger.debug("LMV: Error closing zip stream reader:" + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void unpackVipaBody(Map<String, Object> fields) {
        super.unpackVipaBody(fields);

        // replyStatus is set by super.unpackVipaBody. Every branch leaves all three maps non-null
        // so processMessage can merge them.
        if ("OK".equalsIgnoreCase(replyStatus)) {
            // The parsed map is kept as it is, without copying.
            this.sessions = (Map<String, Object>) fields.get(sessionsKey);

            if (null == this.sessions) {
                logger.error("LMV: querySessionsReply doesn't contain any session information");
                this.sessions = new HashMap<>();
            }

            Map<String, Number> sessionCounts = (Map<String, Number>) fields.get(sessionCountsKey);

            if (null == sessionCounts) {
                logger.error("LMV: querySessionsReply doesn't contain any session count information");
                this.sessionCounts = new HashMap<>();
            } else {
                // Entries whose value is not a Number are skipped, and intValue truncates, so 3.0
                // becomes 3.
                this.sessionCounts.clear();
                for (String entitlementId : sessionCounts.keySet()) {
                    if (sessionCounts.get(entitlementId) instanceof Number) {
                        Number number = sessionCounts.get(entitlementId);
                        this.sessionCounts.put(entitlementId, number.intValue());
                    }
                }
            }

            // The cast is unchecked, so each inner value is type-checked one by one below.
            Map<String, Map<String, Number>> uncastBrokeringPodToSessionCountMap = (Map<String, Map<String, Number>>) fields.get(brokeringPodToSessionCountMapKey);

            if (null == uncastBrokeringPodToSessionCountMap) {
                logger.debug("LMV: querySessionsReply doesn't contain any brokering Pod session count information");
                this.brokeringPodToSessionCountMap = new HashMap<>();
            } else {
                this.brokeringPodToSessionCountMap.clear();
                for (String podId : uncastBrokeringPodToSessionCountMap.keySet()) {
                    Map<String, Number> localMap = uncastBrokeringPodToSessionCountMap.get(podId);
                    Map<String, Integer> intLocalMap = new HashMap<>();
                    for (String entitlementId : localMap.keySet()) {
                        if (localMap.get(entitlementId) instanceof Number) {
                            Number number = localMap.get(entitlementId);
                            int intValue = number.intValue();
                            intLocalMap.put(entitlementId, intValue);
                        }
                    }
                    // A pod is kept even when none of its entries survive the Number check, in
                    // which case it maps to an empty map.
                    this.brokeringPodToSessionCountMap.put(podId, intLocalMap);
                }
            }

        } else { // Message failure
            // A failed remote query gives empty maps, so it adds nothing when merged.
            logger.error("LMV: querySessions message request failed: " + statusMessage);
            this.brokeringPodToSessionCountMap = new HashMap<>();
            this.sessions = new HashMap<>();
            this.sessionCounts = new HashMap<>();
        }

    }

    /*
     * aggregate session count or sessions from list of replies
     */

    @Override
    public VipaReply processMessage() throws VipaException {
        if (crumbs.isEnabled()) {
            crumbs.add("Received querySessionsReply for all " + getRequests().size() + " remote requests");
        }

        // Each sub-reply is handled by its type. Error replies are logged and skipped so data from
        // other pods is kept, but an unknown type aborts the whole aggregation with an exception.
        List<VipaReply> replies = extractReplies();
        for (VipaReply reply : replies) {
            if (reply instanceof QuerySessionsVipaReply) {
                QuerySessionsVipaReply qsReply = (QuerySessionsVipaReply) reply;
                if (null != qsReply.getSessions()) {
                    addSessions(qsReply.getSessions());
                }
                if (null != qsReply.getSessionCounts()) {
                    addSessionCounts(qsReply.getSessionCounts());
                }
                if (null != qsReply.getBrokeringPodToSessionCountMap()) {
                    addBrokeringPodToSessionCountMap(qsReply.getBrokeringPodToSessionCountMap());
                }
            } else if (reply instanceof GeneralErrorVipaReply) {
                GeneralErrorVipaReply errReply = (GeneralErrorVipaReply) reply;
                logger.error("LMV: Error response for request: " + errReply.getFaultMessage());
                if (crumbs.isEnabled()) {
                    crumbs.add("Received error response when processing querySessions message: " + errReply.getFaultMessage());
                }
            } else {
                if (crumbs.isEnabled()) {
                    crumbs.add("Invalid reply type when processing querySessions message: " + reply.getMessageType());
                }
                logger.error("LMV: Invalid reply type:" + reply.getMessageType());
                throw new VipaException("LMV: Invalid reply type:" + reply.getMessageType());
            }
        }

        // The count is worked out only for the breadcrumb trail.
        if (crumbs.isEnabled()) {
            int countSessions = countSessions();
            if (countSessions > 0) {
                crumbs.add("Found " + countSessions + " sessions");
            } else {
                crumbs.add("No sessions found");
            }
        }

        return this;
    }

    /**
     * Sums list sizes when sessions are present and falls back to the counts otherwise, e.g.
     * {e1:[a,b], e2:[c]} gives 3, and empty sessions with counts {p1:4, p2:1} give 5.
     */
    private int countSessions() {
        int result = 0;
        Map<String, Object> sessions = getSessions();
        if (!sessions.isEmpty()) {
            for (Object list : sessions.values()) {
                result += ((List<?>) list).size();
            }
        } else {
            Map<String, Integer> sessionCounts = getSessionCounts();
            for (Integer count : sessionCounts.values()) {
                result += count;
            }
        }
        return result;
    }

    @Override
    /**
     * Return the VIPA message timeout: the first request's timeout plus a
     * second, or the default if there is no request.
     */
    public long getAggregationTimeout() {
        List<VipaRequest> requets = getRequests();
        if (requets.isEmpty()) {
            logger.debug("LMV: No requests when aggregation timeout requested.");
            return super.getAggregationTimeout();
        } else {
            // Only the first request is consulted, e.g. a request timeout of 30000 gives 31000.
            VipaRequest request = requets.get(0);
            long timeout = 1000L;
            timeout += request.getRequestTimeout();
            return timeout;
        }
    }

    @Override
    public String toString() {
        // The maps are left out, so the string shows only status and message.
        return "QuerySessionsReplyVipaMessage [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
    }
}
