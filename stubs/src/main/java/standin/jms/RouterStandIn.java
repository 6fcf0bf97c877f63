// Stand-in for the SwiftMQ router on the launcher's JMS bus (standin.Hosts --jms, an ActiveMQ
// broker). As the router does, it loads the JMS authentication swiftlet
// (com.solbevo.vdi.jmsauthentication.JMSAuthenticationSwiftlet: its startup reads the message
// security settings from the directory and the topic grants per partition from the partition
// manager) and asks it at each login on the bus's port (password, host and peer certificates), at
// each subscription and publisher, and at each message sent there; what the swiftlet refuses is
// refused on the bus. The swiftlet starts with the bus, as the router starts its swiftlets, in the
// background once the process's partition manager answers (the hosts are up); until its startup
// is done (it waits for the directory) logins on the port are refused, and the bus's stop ends it.
// Connections inside the process (vm://) are the host's own and are not asked; temporary topics
// and ActiveMQ's advisory topics are not the router's and are not asked either.
// A topic name with commas (cmsAgent.<dn>) is one topic, as on the router, where ActiveMQ would
// read a list of destinations (its own lists of advisory topics stay lists).
package standin.jms;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.swiftmq.jms.MessageImpl;
import com.swiftmq.mgmt.Configuration;
import com.swiftmq.swiftlet.Swiftlet;
import com.swiftmq.swiftlet.auth.AuthenticationSwiftlet;
import com.swiftmq.swiftlet.auth.ExtendedAuthenticationSwiftlet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.ProducerInfo;

public final class RouterStandIn implements BrokerPlugin {

    /** The authentication swiftlet the router is configured with. */
    public static final String SWIFTLET_CLASS = "com.solbevo.vdi.jmsauthentication.JMSAuthenticationSwiftlet";
    private static final String PLAIN_SOCKETS = "com.swiftmq.net.PlainSocketFactory";
    private static final String TLS_SOCKETS = "com.swiftmq.net.JSSESocketFactory";
    private static final String PARTITION_MANAGER = "AdamPartitionManager";
    private static final int LOGIN_WAIT_SECONDS = 5;
    private static final Logger LOG = Logger.getLogger(RouterStandIn.class);

    @Override
    public Broker installPlugin(Broker next) {
        return new Router(next);
    }

    /** The check the swiftlet makes; it refuses with an exception. */
    private interface Check {
        void run(ExtendedAuthenticationSwiftlet swiftlet, Object loginId) throws Exception;
    }

    private static final class Router extends BrokerFilter {
        private final Map<ConnectionId, Object> logins = new ConcurrentHashMap<>();
        private final CountDownLatch up = new CountDownLatch(1);
        private final Thread starter = new Thread(this::startSwiftlet, "router swiftlet startup");
        private volatile ExtendedAuthenticationSwiftlet loaded;
        private volatile ExtendedAuthenticationSwiftlet swiftlet;
        private volatile boolean stopped;

        Router(Broker next) {
            super(next);
        }

        @Override
        public void start() throws Exception {
            super.start();
            starter.setDaemon(true);
            starter.start();
        }

        @Override
        public void stop() throws Exception {
            stopped = true;
            if (loaded != null) {
                try {
                    invoke(Swiftlet.class, "shutdown", null, loaded, null);
                } catch (Exception e) {
                    // during the startup it ends the wait for the directory, and fails on the clients not made yet
                }
            }
            starter.interrupt();
            super.stop();
        }

        /** The swiftlet's startup, once the process's partition manager, which it asks, answers. */
        private void startSwiftlet() {
            try {
                while (MessageHandler.SendMsg(PARTITION_MANAGER, "reviseApplicationPartitionsStatus", null, null)
                        == MessageHandler.RESULT_NO_SUCH_QUEUE) {
                    Thread.sleep(100);
                }
                loaded = (ExtendedAuthenticationSwiftlet) Class.forName(SWIFTLET_CLASS).getDeclaredConstructor().newInstance();
                invoke(Swiftlet.class, "startup", Configuration.class, loaded, new Configuration());
                if (!stopped) {
                    swiftlet = loaded;
                    up.countDown();
                }
            } catch (InterruptedException e) {
                // the bus stopped first
            } catch (Exception e) {
                LOG.error("The router's authentication swiftlet failed to start", e);
            }
        }

        /** The started swiftlet; while it starts, a login waits a moment and is then refused. */
        private ExtendedAuthenticationSwiftlet swiftlet() throws InterruptedException {
            if (!up.await(LOGIN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new SecurityException("The router's authentication swiftlet is not started (it waits for the directory)");
            }
            return swiftlet;
        }

        @Override
        public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
            String address = context.getConnection() == null ? null : context.getConnection().getRemoteAddress();
            if (address != null && !address.startsWith("vm:")) {
                ExtendedAuthenticationSwiftlet router = swiftlet();
                String user = info.getUserName();
                refuse(() -> {
                    String password = router.getPassword(user);
                    if (password != null && !password.equals(info.getPassword())) {
                        throw new JMSException("Invalid password for user " + user);
                    }
                    Object peer = info.getTransportContext();
                    router.verifyHostLogin(user, URI.create(address).getHost(),
                            peer instanceof Certificate[] ? (Certificate[]) peer : null);
                });
                logins.put(info.getConnectionId(),
                        invoke(AuthenticationSwiftlet.class, "createLoginId", String.class, router, user));
            }
            super.addConnection(context, info);
        }

        @Override
        public void removeConnection(ConnectionContext context, ConnectionInfo info, Throwable error) throws Exception {
            Object loginId = logins.remove(info.getConnectionId());
            if (loginId != null) {
                swiftlet.logout(info.getUserName(), loginId);
            }
            super.removeConnection(context, info, error);
        }

        @Override
        public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
            info.setDestination(single(info.getDestination()));
            String name = info.getDestination().getPhysicalName();
            ask(context, info.getDestination(), (router, loginId) -> {
                if (info.getDestination().isQueue()) {
                    if (info.isBrowser()) {
                        router.verifyQueueBrowserCreation(name, loginId);
                    } else {
                        router.verifyQueueReceiverSubscription(name, loginId);
                    }
                } else if (info.isDurable()) {
                    router.verifyTopicDurableSubscriberCreation(name, loginId);
                } else {
                    router.verifyTopicReceiverSubscription(name, loginId);
                }
            });
            return super.addConsumer(context, info);
        }

        @Override
        public void addProducer(ConnectionContext context, ProducerInfo info) throws Exception {
            info.setDestination(single(info.getDestination()));
            ask(context, info.getDestination(), (router, loginId) -> {
                String name = info.getDestination().getPhysicalName();
                if (info.getDestination().isQueue()) {
                    router.verifyQueueSenderSubscription(name, loginId);
                } else {
                    router.verifyTopicPublisherCreation(name, sockets(context), loginId);
                }
            });
            super.addProducer(context, info);
        }

        @Override
        public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
            message.setDestination(single(message.getDestination()));
            ask(exchange.getConnectionContext(), message.getDestination(), (router, loginId) -> {
                String name = message.getDestination().getPhysicalName();
                if (message.getDestination().isQueue()) {
                    router.verifyQueueSenderSubscription(name, loginId);
                } else {
                    MessageImpl sent = new MessageImpl();
                    sent.setJMSType(message.getType());
                    router.verifyTopicSenderSubscription(name, sent, sockets(exchange.getConnectionContext()), loginId);
                }
            });
            super.send(exchange, message);
        }

        /** Asks the swiftlet about a destination of a connection that logged in on the port. */
        private void ask(ConnectionContext context, ActiveMQDestination destination, Check check) throws Exception {
            Object loginId = context == null ? null : logins.get(context.getConnectionId());
            if (loginId != null && destination != null && !destination.isTemporary()
                    && !AdvisorySupport.isAdvisoryTopic(destination)) {
                ExtendedAuthenticationSwiftlet router = swiftlet();
                refuse(() -> check.run(router, loginId));
            }
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs the swiftlet's check; its refusal becomes the client's security exception. */
    private static void refuse(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    /** The socket factory the router would name for the client's connection. */
    private static String sockets(ConnectionContext context) {
        String address = context.getConnection() == null ? "" : context.getConnection().getRemoteAddress();
        return address.startsWith("ssl:") ? TLS_SOCKETS : PLAIN_SOCKETS;
    }

    /** The destination as one, though its name holds commas; ActiveMQ's own lists stay lists. */
    static ActiveMQDestination single(ActiveMQDestination destination) throws Exception {
        if (destination == null || !destination.isComposite()
                || destination.getPhysicalName().startsWith(AdvisorySupport.ADVISORY_TOPIC_PREFIX)) {
            return destination;
        }
        ActiveMQDestination one = ActiveMQDestination.createDestination(destination.getPhysicalName(),
                destination.getDestinationType());
        Field parts = ActiveMQDestination.class.getDeclaredField("compositeDestinations");
        parts.setAccessible(true);
        parts.set(one, null);
        return one;
    }

    /** Calls a protected method of the swiftlet's base classes, as the router does. */
    private static Object invoke(Class<?> base, String method, Class<?> parameter, Object target, Object argument)
            throws Exception {
        Method m = parameter == null ? base.getDeclaredMethod(method) : base.getDeclaredMethod(method, parameter);
        m.setAccessible(true);
        try {
            return parameter == null ? m.invoke(target) : m.invoke(target, argument);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
