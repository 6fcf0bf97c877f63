package net.calvero.modules.jms;

import com.swiftmq.jms.TopicImpl;
import com.swiftmq.jms.v750.ConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import java.util.Properties;

/**
 * One message router (SwiftMQ). Its settings come from properties named after the router:
 * "&lt;name&gt;.swiftmq_host", ".swiftmq_port", ".username", ".password" and ".ssl" (true for
 * TLS).
 * <p>
 * The connection normally goes through the SwiftMQ client. As for the agent's connection, if the
 * system property {@value #FACTORY_CLASS_PROPERTY} names a javax.jms.TopicConnectionFactory with
 * a (String url) constructor, that factory is used instead, with the URL from
 * {@value #FACTORY_URL_PROPERTY} in which "{host}" stands for the router's host.
 */
public class JMSRouter {

    public static final String FACTORY_CLASS_PROPERTY = "solbevo.jms.connectionFactoryClass";
    public static final String FACTORY_URL_PROPERTY = "solbevo.jms.connectionFactoryUrl";

    /** SMQP port a router listens on unless configured otherwise. */
    public static final int DEFAULT_PORT = 4001;
    static final long KEEPALIVE_MILLIS = 60_000L;
    static final String PLAIN_SOCKETS = "com.swiftmq.net.PlainSocketFactory";
    static final String TLS_SOCKETS = "com.swiftmq.net.JSSESocketFactory";

    private final String name;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final boolean ssl;

    public JMSRouter(Properties props, String name) {
        this.name = name;
        this.host = props.getProperty(name + ".swiftmq_host", "localhost");
        int p;
        try {
            p = Integer.parseInt(props.getProperty(name + ".swiftmq_port", getDefaultRouterPort()).trim());
        } catch (NumberFormatException e) {
            p = DEFAULT_PORT;
        }
        this.port = p;
        this.username = props.getProperty(name + ".username");
        this.password = props.getProperty(name + ".password");
        this.ssl = Boolean.parseBoolean(props.getProperty(name + ".ssl", "false"));
    }

    /**
     * @return the port routers listen on, as text
     */
    public static String getDefaultRouterPort() {
        return Integer.toString(DEFAULT_PORT);
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public boolean usingSSL() {
        return ssl;
    }

    /**
     * Opens a connection to this router; it is not started.
     *
     * @param clientId the client id (needed by durable subscribers), or null
     */
    public TopicConnection createTopicConnection(String clientId) throws JMSException {
        TopicConnectionFactory factory = createConnectionFactory();
        TopicConnection connection = username == null ? factory.createTopicConnection()
                : factory.createTopicConnection(username, password);
        if (clientId != null) {
            try {
                connection.setClientID(clientId);
            } catch (JMSException | RuntimeException e) {
                try {
                    connection.close();
                } catch (JMSException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
                throw e;
            }
        }
        return connection;
    }

    private TopicConnectionFactory createConnectionFactory() throws JMSException {
        String factoryClass = System.getProperty(FACTORY_CLASS_PROPERTY);
        if (factoryClass == null) {
            return new ConnectionFactoryImpl(ssl ? TLS_SOCKETS : PLAIN_SOCKETS, host, port, KEEPALIVE_MILLIS);
        }
        String url = System.getProperty(FACTORY_URL_PROPERTY, "{host}").replace("{host}", host);
        try {
            return (TopicConnectionFactory) Class.forName(factoryClass).getConstructor(String.class).newInstance(url);
        } catch (ReflectiveOperationException e) {
            JMSException failure = new JMSException("Unable to create connection factory " + factoryClass + ": " + e);
            failure.setLinkedException(e);
            throw failure;
        }
    }

    /**
     * @param topicName the topic, with or without a leading "topic/"
     * @return the topic on this router
     */
    public Topic createTopic(String topicName) {
        String t = topicName.startsWith("topic/") ? topicName.substring("topic/".length()) : topicName;
        return new TopicImpl(t);
    }

    @Override
    public String toString() {
        return name + "@" + host + ":" + port + (ssl ? " (TLS)" : "");
    }
}
