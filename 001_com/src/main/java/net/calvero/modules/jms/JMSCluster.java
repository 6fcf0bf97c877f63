package net.calvero.modules.jms;

import com.solbevo.vdi.logger.Logger;

import javax.jms.JMSException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message routers this process talks to, for one identity, and the topic connections made
 * through them. A topic connection goes to the first router that accepts it. Shared topic
 * connections ({@link #getTopicConfig}) are kept per topic until invalidated; those made with
 * {@link #createTopicConfig} belong to the caller.
 * <p>
 * The routers come from a {@link JMSRouterServer}, whose class is named by the system property
 * {@value #ROUTER_SERVER_PROPERTY} (default {@value #DEFAULT_ROUTER_SERVER}).
 */
public class JMSCluster {

    public static final String ROUTER_SERVER_PROPERTY = "net.calvero.modules.jms.routerServer";
    public static final String DEFAULT_ROUTER_SERVER = "com.solbevo.vdi.servercommon.jms.JMSRouterServerImpl";

    private static final Logger log = Logger.getLogger(JMSCluster.class);
    private static final Map<String, JMSCluster> clusters = new ConcurrentHashMap<>();
    private static final String DEFAULT_IDENTITY = "";

    private final List<JMSRouter> routers;
    private final Map<String, TopicConfig> sharedTopics = new ConcurrentHashMap<>();

    JMSCluster(List<JMSRouter> routers) {
        this.routers = Collections.unmodifiableList(new ArrayList<>(routers));
    }

    /**
     * @return the cluster of this machine's own identity
     */
    public static JMSCluster getInstance() throws Exception {
        return getInstance(null);
    }

    /**
     * @param identity whom to connect as (its text is the user name); null for this machine
     */
    public static JMSCluster getInstance(Object identity) throws Exception {
        String key = identity == null ? DEFAULT_IDENTITY : identity.toString();
        JMSCluster cluster = clusters.get(key);
        if (cluster == null) {
            JMSRouter router = routerServer().getDefaultRouter(identity == null ? null : key);
            cluster = new JMSCluster(Collections.singletonList(router));
            JMSCluster previous = clusters.putIfAbsent(key, cluster);
            if (previous != null) {
                cluster = previous;
            }
        }
        return cluster;
    }

    public List<JMSRouter> getRouters() {
        return routers;
    }

    /**
     * @return the shared connection to the topic, made on first use
     */
    public TopicConfig getTopicConfig(String topicName) throws JMSException {
        return getTopicConfig(topicName, false, null);
    }

    /**
     * @param persistent unused by the connection itself; publishers choose the delivery mode
     * @param clientId   client id of a new connection, or null
     * @return the shared connection to the topic, made on first use
     */
    public TopicConfig getTopicConfig(String topicName, boolean persistent, String clientId) throws JMSException {
        TopicConfig config = sharedTopics.get(topicName);
        if (config == null) {
            synchronized (sharedTopics) {
                config = sharedTopics.get(topicName);
                if (config == null) {
                    config = createTopicConfig(topicName, clientId, null);
                    sharedTopics.put(topicName, config);
                }
            }
        }
        return config;
    }

    /**
     * @return a new connection to the topic, owned by the caller
     */
    public TopicConfig createTopicConfig(String topicName) throws JMSException {
        return createTopicConfig(topicName, null, null);
    }

    /**
     * @param clientId  client id of the connection (durable subscribers need one), or null
     * @param routerName the router to use, or null for the first that accepts the connection
     * @return a new connection to the topic, owned by the caller
     * @throws JMSException the failure of the last router tried
     */
    public TopicConfig createTopicConfig(String topicName, String clientId, String routerName) throws JMSException {
        JMSException last = null;
        for (JMSRouter router : routers) {
            if (routerName != null && !routerName.equalsIgnoreCase(router.getName())) {
                continue;
            }
            try {
                return new TopicConfig(topicName, router, clientId);
            } catch (JMSException e) {
                log.debug("Router " + router + " refused connection for " + topicName + ": " + e.getMessage());
                last = e;
            }
        }
        throw last != null ? last : new JMSException("no router for " + topicName);
    }

    /**
     * Drops a broken connection: a shared one is forgotten, so the next request makes a new one;
     * the connection is closed.
     */
    public void invalTopicConfig(TopicConfig config) {
        if (config == null) {
            return;
        }
        sharedTopics.remove(config.topicName, config);
        config.close();
    }

    private static JMSRouterServer routerServer() throws Exception {
        String className = System.getProperty(ROUTER_SERVER_PROPERTY, DEFAULT_ROUTER_SERVER);
        return (JMSRouterServer) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
