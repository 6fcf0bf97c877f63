package com.solbevo.vdi.mfwj;

import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A reference to one queue of the message framework with the time a request may take.
 */
public class FrameworkQueueRef {

    private static final Logger log = Logger.getLogger(FrameworkQueueRef.class);
    private static final ExecutorService senders = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mfwj-queue-sender");
        t.setDaemon(true);
        return t;
    });

    private final String queueName;
    private final long timeoutMillis;

    /**
     * @param queueName     the queue the requests go to
     * @param timeoutMillis how long a request may take; 0 or less waits without limit
     */
    public FrameworkQueueRef(String queueName, long timeoutMillis) {
        this.queueName = queueName;
        this.timeoutMillis = timeoutMillis;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * Sends a request to this queue and waits for the answer at most the timeout of this
     * reference.
     *
     * @return 0 on success, else a result code of {@link MessageHandler}
     */
    public int SendMsg(String hint, PropertyBag req, PropertyBag resp) {
        if (timeoutMillis <= 0) {
            return MessageHandler.SendMsg(queueName, hint, req, resp);
        }
        PropertyBag answer = new PropertyBag();
        Future<Integer> result = senders.submit(() -> MessageHandler.SendMsg(queueName, hint, req, answer));
        try {
            int rc = result.get(timeoutMillis, TimeUnit.MILLISECONDS);
            copy(answer, resp);
            return rc;
        } catch (TimeoutException e) {
            result.cancel(true);
            log.warn("Request {} to queue {} timed out after {} ms", hint, queueName, timeoutMillis);
            resp.setError(MessageHandler.RESULT_TIMEOUT, "timed out after " + timeoutMillis + " ms");
            return MessageHandler.RESULT_TIMEOUT;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            resp.setError(MessageHandler.RESULT_EXCEPTION, "interrupted");
            return MessageHandler.RESULT_EXCEPTION;
        } catch (ExecutionException e) {
            resp.setError(MessageHandler.RESULT_EXCEPTION, String.valueOf(e.getCause()));
            return MessageHandler.RESULT_EXCEPTION;
        }
    }

    private static void copy(PropertyBag from, PropertyBag to) {
        for (PropertyItem item : from.getElements()) {
            if (item.isBag()) {
                to.addBag(item.getName(), item.getBag());
            } else if (item.isBinary()) {
                to.addBinary(item.getName(), item.getBinaryByteArray());
            } else {
                to.add(item.getName(), item.getText());
            }
        }
        if (from.getError() != 0 || from.getErrorText() != null) {
            to.setError(from.getError(), from.getErrorText());
        }
    }
}
