/*
 * Publishes responses queued by other code to the reply destinations that TopicMessageManager
 * recorded. putMessage queues a response and calls c(). Each executeTask call takes one response,
 * builds a text message from manager headers and the response body, and finds the destination and
 * optional encryption key under the response's message ID. It then encrypts, attaches this agent's
 * public key, signs, publishes to that topic and removes both map entries. Missing or non-topic
 * destinations are discarded; any other failure requeues the response and rethrows.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityEncryptionKey;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TopicMessageResponder extends AbstractJmsConnectionUser implements ExceptionListener {

    private static Logger logger = Logger.getLogger(TopicMessageResponder.class);

    /**
     * Created in setup with no fixed destination, so each publish names the reply topic
     * explicitly.
     */
    private TopicPublisher publisher = null;
    /**
     * Filled by putMessage from any thread and drained one response at a time by executeTask.
     */
    private java.util.concurrent.LinkedBlockingQueue responseQueue = new java.util.concurrent.LinkedBlockingQueue();

    public TopicMessageResponder(JmsConnectionManager manager) {
        super(manager);
    }

    @Override
    public void onException(JMSException e) {
        a(e);
    }

    @Override
    public void setup() throws JMSException {
        super.setup();
        publisher = b().createPublisher(null);
        // Responses are sent non-persistent.
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        logger.debug("JMS Initialised");
    }

    @Override
    public void teardown() throws JMSException {
        try {
            if (publisher != null) {
                publisher.close();
                publisher = null;
            }
        } finally {
            super.teardown();
        }
    }

    @Override
    public void setReady(boolean isready) throws IllegalStateException {
        super.setReady(isready);

        // When ready again during a reconnect, schedule a task for any
        // responses still waiting to be published.
        if (isready && getManager().isReconnecting()) {
            // Only pending responses during a reconnect lead to a call to c(); an empty queue does
            // nothing.
            if(getQueueSize() > 0) {
              logger.debug("SetReady: submit task for jms reconnection");
              c();
            }
        }
    }

    @Override
    public long executeTask() throws Exception {
        if (isReady()) {

            try {
                if (isReady()) {
                    ComponentResponse response = null;

                    logger.trace("Checking for response message");

                    // One response per call; the return value at the end reports whether more
                    // remain.
                    response = (ComponentResponse) responseQueue.poll();

                    if (response == null) {
                        logger.trace("No Response message in queue.");
                    } else {
                        response.setQueued(false);

                        logger.trace("Response message ready");

                        // This value keys the destination and encryption maps written by
                        // TopicMessageManager.onMessage.
                        final String msgId = response.a;
                        Destination dest = null;
                        MessageSecurityEncryptionKey encKey = null;

                        // A response without an ID is dropped here without touching either map.
                        if (msgId == null) {
                            logger.error("Message missing message ID - response destination unknown");
                        } else {

                            try {
                                TextMessage outboundMessage = b().createTextMessage();

                                // Headers are added before the response body
                                // and any security operations
                                getManager().addHeadersToOutgoingMessage(outboundMessage);

                                // Headers come first, then response.a writes the body. Encryption,
                                // the public key and the signature are applied afterwards, with
                                // signing as the last step before publish.
                                response.a(outboundMessage, getManager());

                                dest = (Destination) getManager().getDestinationMap().get(msgId);

                                if (isSecurityEnabled()) {
                                    encKey = (MessageSecurityEncryptionKey) getManager()
                                            .getEncryptionMap().get(msgId);
                                }

                                if (dest == null) {
                                    logger.error("Failed to resolve destination for msgid " + msgId);
                                    // With no destination the response cannot be sent, so its key
                                    // entry is removed too.
                                    getManager().getEncryptionMap().remove(msgId);
                                } else {
                                	try {
	                                    outboundMessage.setJMSDestination(dest);
	                                    
	                                    // The body is encrypted only when the requester attached a
	                                    // public key to its request.
	                                    if (encKey != null) {
	                                        JMSMessageSecurity.encrypt(outboundMessage, encKey);
	                                    }
	
	                                    if (isSecurityEnabled()) {
	                                        JMSMessageSecurity.addPublicEncryptionKey(outboundMessage, getManager()
	                                                .getAgentMessageSecurityHandler().getKeyStore());
	                                        JMSMessageSecurity.signWithHandler(outboundMessage, getManager()
	                                                .getAgentMessageSecurityHandler());
	                                    }
	                                    // A reply destination that is not a Topic fails this cast
	                                    // and the response is discarded.
	                                    publisher.publish((Topic) dest, outboundMessage);
	
	                                    logger.debug("Response sent.");
                            		}
                            		catch (InvalidDestinationException | ClassCastException ex) {
                            			// These errors are logged and the response is dropped, but
                            			// the map entries below are still removed.
                            			logger.error("Message discarded as topic not found. Exception: {}.", ex.toString());
                            		}
                                    catch(JMSException ex) {
                                    	String msg = ex.getMessage();
                            			// A missing topic is reported through the exception message
                            			if(msg.indexOf("unknown") >= 0 || msg.indexOf("does not exist!") >= 0) {
                                			logger.error("Message discarded as topic not found. Exception: {}.", ex.toString());
                            			} else if(msg.contains("com.swiftmq.swiftlet.queue.QueueHandlerClosedException")) {
                                			logger.error("Message discarded as topic not found. Exception: {}.", ex.toString());
                            			} else {
                            				throw ex;
                            			}
                            		}
                                    
                                    // Reached after a successful publish or a discarded send, not
                                    // after a rethrow.
                                    getManager().getDestinationMap().remove(msgId);
                                    getManager().getEncryptionMap().remove(msgId);
                                }                                
                            }
                            catch (Exception e) {
                            	// Any other failure requeues through putMessage, which flags the
                            	// response and calls c() again. The map entries stay, so the retry
                            	// can still resolve the destination; the exception is then
                            	// rethrown.
                            	logger.debug("Requeuing message after JMS failure");
                            	putMessage(response);
                            	throw e;
                            }
                        }
                    }
                }
            } catch (final InterruptedException e) {
                logger.debug("TopicMessageResponder interrupted");
            }
        }

        // Returns 0L while responses remain queued and -1L once the queue is empty, including when
        // the responder is not ready.
        if (responseQueue.isEmpty()) {
            return -1L;
        } else {
            return 0L;
        }
    }

    public void putMessage(final ComponentResponse msg) throws Exception {
        // The response is added first and then flagged as queued, and only then is c() called.
        responseQueue.add(msg);
        msg.setQueued(true);
        c();
    }

    public int getQueueSize() {
        return responseQueue.size();
    }

    public void discardMessage(final ComponentResponse msg) {
        // Clears the map entries kept under the response's message ID; the response itself is not
        // taken off the queue.
        discardMessage(msg.a);
    }

    public void discardMessage(final String id) {

        try {

            // Just get rid of the references in the maps.

            if (logger.isTraceEnabled()) {
                logger.trace("Discarding message " + id + " from queue");
            }

            (getManager().getDestinationMap()).remove(id);
            (getManager().getEncryptionMap()).remove(id);
        } catch (final Exception e) {
            logger.error("Attempt to remove unknown message.");
        }
    }

    protected boolean isSecurityEnabled() {
        return true;
    }
}
