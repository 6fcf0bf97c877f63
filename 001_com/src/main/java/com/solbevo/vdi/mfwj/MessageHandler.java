package com.solbevo.vdi.mfwj;

import com.solbevo.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The message framework of this process: services register under a queue name
 * ({@link #startServiceByRef}) and take requests through the work items they create
 * ({@link #SendMsg}), one-way messages ({@link #PostMsg}) and broadcasts ({@link #Broadcast}).
 * Queue names match ignoring case.
 * <p>
 * The queue {@value #SYSTEM_QUEUE} belongs to the framework itself. Its operation
 * {@value #OP_WHITELIST} takes a "WorkerName" and a bag "OperationList" whose element names are
 * the only operations that worker is then sent.
 */
public class MessageHandler {

    public static final int RESULT_OK = 0;
    /** The work item reported failure. */
    public static final int RESULT_FAILED = 1;
    /** No service is registered for the queue. */
    public static final int RESULT_NO_SUCH_QUEUE = 2;
    /** The operation is not on the worker's white list. */
    public static final int RESULT_NOT_ALLOWED = 3;
    /** The request took longer than the caller waits. */
    public static final int RESULT_TIMEOUT = 4;
    /** The work item threw. */
    public static final int RESULT_EXCEPTION = 5;

    public static final String SYSTEM_QUEUE = "system";
    public static final String OP_WHITELIST = "WorkerOperationWhiteList";

    private static final Logger log = Logger.getLogger(MessageHandler.class);

    private static final Map<String, IService> services = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> whiteLists = new ConcurrentHashMap<>();
    private static final ExecutorService postQueue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mfwj-post");
        t.setDaemon(true);
        return t;
    });

    public MessageHandler() {
    }

    /**
     * Creates the service of the given class, initialises it and registers it under the name.
     * A service already registered under the name stays.
     *
     * @return true when the service runs
     */
    public static boolean startServiceByRef(String name, Class<? extends IService> serviceClass) {
        String key = name.toLowerCase();
        synchronized (services) {
            if (services.containsKey(key)) {
                log.debug("Service {} already started", name);
                return true;
            }
            IService service;
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.error("Cannot create service " + name + " of " + serviceClass.getName(), e);
                return false;
            }
            try {
                if (!service.Init(name)) {
                    log.error("Service {} failed to initialise", name);
                    return false;
                }
            } catch (RuntimeException e) {
                log.error("Service " + name + " failed to initialise", e);
                return false;
            }
            services.put(key, service);
            log.debug("Service {} started", name);
            return true;
        }
    }

    /**
     * Sends a request and waits for its answer.
     *
     * @param queue name of the service
     * @param hint  the operation
     * @param req   the request
     * @param resp  receives the answer
     * @return {@link #RESULT_OK} on success, else one of the other result codes
     */
    public static int SendMsg(String queue, String hint, PropertyBag req, PropertyBag resp) {
        return SendMsg(queue, hint, req, resp, null, null);
    }

    /**
     * Sends a request with a binary part and waits for its answer.
     *
     * @param binaryIn  binary part of the request, may be null
     * @param binaryOut receives the binary part of the answer, may be null
     */
    public static int SendMsg(String queue, String hint, PropertyBag req, PropertyBag resp,
                              ByteBuffer binaryIn, binaryResp binaryOut) {
        if (req == null) {
            req = new PropertyBag();
        }
        if (resp == null) {
            resp = new PropertyBag();
        }
        if (SYSTEM_QUEUE.equalsIgnoreCase(queue)) {
            return handleSystem(hint, req, resp);
        }
        IService service = services.get(queue.toLowerCase());
        if (service == null) {
            resp.setError(RESULT_NO_SUCH_QUEUE, "no service for queue " + queue);
            return RESULT_NO_SUCH_QUEUE;
        }
        Set<String> allowed = whiteLists.get(queue.toLowerCase());
        if (allowed != null && (hint == null || !allowed.contains(hint.toLowerCase()))) {
            resp.setError(RESULT_NOT_ALLOWED, "operation " + hint + " is not allowed on queue " + queue);
            return RESULT_NOT_ALLOWED;
        }
        WorkItem item = service.CreateWorkItem();
        if (item == null) {
            resp.setError(RESULT_NO_SUCH_QUEUE, "service " + queue + " takes no requests");
            return RESULT_NO_SUCH_QUEUE;
        }
        item.setBinary(binaryIn == null ? null : binaryIn.asReadOnlyBuffer(), binaryOut);
        try {
            if (item.MessageHandler(hint, req, resp)) {
                return RESULT_OK;
            }
            if (resp.getError() == 0 && resp.getErrorText() == null) {
                resp.setError(RESULT_FAILED, "operation " + hint + " failed");
            }
            return RESULT_FAILED;
        } catch (RuntimeException e) {
            log.error("Operation " + hint + " on queue " + queue + " threw", e);
            resp.setError(RESULT_EXCEPTION, e.toString());
            return RESULT_EXCEPTION;
        }
    }

    /**
     * Sends a one-way message; its answer is dropped and a failure only logged.
     */
    public static void PostMsg(String queue, String hint, PropertyBag body) {
        postQueue.execute(() -> {
            PropertyBag resp = new PropertyBag();
            int rc = SendMsg(queue, hint, body, resp);
            if (rc != RESULT_OK) {
                log.debug("Posted message {} to {} failed: {}", hint, queue, resp.formatError(rc));
            }
        });
    }

    /**
     * Delivers a broadcast to every running service.
     */
    public static void Broadcast(String msgClass, String msg, PropertyBag body) {
        List<IService> targets = new ArrayList<>(services.values());
        for (IService service : targets) {
            WorkItem item = service.CreateWorkItem();
            if (item == null) {
                continue;
            }
            try {
                item.BroadcastHandler(msgClass, msg, body);
            } catch (RuntimeException e) {
                log.error("Broadcast " + msgClass + "/" + msg + " failed in " + service.getClass().getName(), e);
            }
        }
    }

    /**
     * @return what a result code means, or null for an unknown code
     */
    static String describeResult(int result) {
        switch (result) {
            case RESULT_OK:
                return "ok";
            case RESULT_FAILED:
                return "operation failed";
            case RESULT_NO_SUCH_QUEUE:
                return "no such queue";
            case RESULT_NOT_ALLOWED:
                return "operation not allowed";
            case RESULT_TIMEOUT:
                return "timed out";
            case RESULT_EXCEPTION:
                return "operation threw";
            default:
                return null;
        }
    }

    private static int handleSystem(String hint, PropertyBag req, PropertyBag resp) {
        if (OP_WHITELIST.equalsIgnoreCase(hint)) {
            String worker = req.get("WorkerName", null);
            PropertyBag operations = req.getBag("OperationList");
            if (worker == null || operations == null) {
                resp.setError(RESULT_FAILED, "WorkerName and OperationList are required");
                return RESULT_FAILED;
            }
            Set<String> allowed = ConcurrentHashMap.newKeySet();
            for (PropertyItem op : operations.getElements()) {
                allowed.add(op.getName().toLowerCase());
            }
            whiteLists.put(worker.toLowerCase(), allowed);
            return RESULT_OK;
        }
        resp.setError(RESULT_FAILED, "unknown system operation " + hint);
        return RESULT_FAILED;
    }
}
