/*
 * Turns MQTT requests into reflective calls on registered service objects and publishes each
 * outcome back. onRequest runs on the MQTT callback, decodes the payload and hands it to a pool.
 * On the pool, handle looks the service up in the shared map, picks a method with findMethod,
 * rebuilds the arguments with convertArgs and invokes it. respond builds the RteResponse and
 * publishes it without waiting, either at once or when a returned TaskFuture completes. close
 * unsubscribes first and then shuts the pool down.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

import com.google.gson.Gson;
import com.solbevo.horizon.sg.common.rte.model.RteRequest;
import com.solbevo.horizon.sg.common.rte.model.RteResponse;
import com.solbevo.horizon.sg.common.rte.model.TaskFuture;
import com.solbevo.horizon.sg.common.rte.util.JsonUtil;
import com.solbevo.horizon.sg.common.rte.util.MessageSerializer;
import com.vmware.vwsa.utils.LogHelper;
import com.vmware.vwsa.utils.SimpleExecutor;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

/**
 * Answers RTE requests addressed to this client. A request arrives on
 * "rts/e/&lt;edge-id&gt;/c/&lt;client-id&gt;/request"; its service names a registered object and
 * its method one of the methods of that object's interfaces (matched by name and argument
 * count), and its args are that method's arguments as JSON. The answer goes to the client topic
 * "rte/e/&lt;edge-id&gt;/c/&lt;client-id&gt;/response" with the request's task id: at once for a
 * plain result, or when the task ends for a method returning a TaskFuture.
 */
@Slf4j
public class RteServer implements AutoCloseable {
    /**
     * Last segment of the request topic; requestTopic appends it.
     */
    public static final String REQUEST_CONTEXT = "request";
    /**
     * Passed to ClientTopic.of as the last segment of the answer topic.
     */
    public static final String RESPONSE_CONTEXT = "response";

    private final RteMqttClient mqttClient;
    private final String edgeId;
    private final String clientId;
    /**
     * Service name to target object. ConcurrentHashMap because lookups run on pool threads; it
     * rejects a null name or object with NullPointerException.
     */
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    /**
     * Runs handle so that service calls stay off the MQTT callback thread; created with 8 and the
     * name RteServer.
     */
    private final ThreadPoolExecutor executor = SimpleExecutor.boundedExecutor(8, "RteServer");

    public RteServer(RteMqttClient mqttClient, String edgeId, String clientId) {
        this.mqttClient = mqttClient;
        this.edgeId = edgeId;
        this.clientId = clientId;
    }

    /**
     * A second registration under the same name replaces the first. Lookups happen per request, so
     * services added after start are still reachable, though the start log will not list them.
     */
    public RteServer register(String serviceName, Object service) {
        services.put(serviceName, service);
        return this;
    }

    /**
     * For edge "e1" and client "c1" this gives "rts/e/e1/c/c1/request"; close unsubscribes from
     * the same string.
     */
    public static String requestTopic(String edgeId, String clientId) {
        return String.format("rts/e/%s/c/%s/%s", edgeId, clientId, REQUEST_CONTEXT);
    }

    public void start() {
        String topic = requestTopic(edgeId, clientId);
        mqttClient.subscribe(topic, this::onRequest);
        log.info("RTE server for {}/{} listening on {} with services {}", edgeId, clientId, topic, services.keySet());
    }

    /**
     * A payload that cannot be decoded has no task id to answer to, so it is only logged and
     * dropped. Decoding stays on the callback thread and only the call goes to the pool.
     */
    private void onRequest(Mqtt5Publish publish) {
        final RteRequest request;
        try {
            request = MessageSerializer.deserialize(publish.getPayloadAsBytes(), RteRequest.class);
        } catch (Exception e) {
            log.error("Dropping unreadable RTE request on {}: {}", publish.getTopic(), LogHelper.getCause(e));
            return;
        }
        executor.execute(() -> handle(request));
    }

    private void handle(RteRequest request) {
        log.info("[{}] (trace_id={}) RTE request {}.{}", request.taskId, request.traceId, request.service, request.method);
        try {
            Object service = services.get(request.service);
            if (service == null) {
                throw new IllegalArgumentException("Unknown RTE service: " + request.service);
            }
            // A request with null args is treated as a call with no arguments.
            Object[] rawArgs = request.args == null ? new Object[0] : request.args;
            Method method = findMethod(service, request.method, rawArgs.length);
            Object result = method.invoke(service, convertArgs(method, rawArgs));
            // A TaskFuture defers the answer until its future completes, with either the data or
            // the exception. Any other return value, including null from a void method, is
            // answered at once.
            if (result instanceof TaskFuture<?> taskFuture) {
                taskFuture.future().whenComplete((data, ex) -> respond(request, data, ex));
            } else {
                respond(request, result, null);
            }
        } catch (InvocationTargetException e) {
            respond(request, null, e.getCause());
        } catch (Exception e) {
            respond(request, null, e);
        }
    }

    /** Only the methods of the service's interfaces can be called, not every public method. */
    private static Method findMethod(Object service, String name, int argCount) throws NoSuchMethodException {
        // getInterfaces lists only the interfaces the service's own class declares, not those of
        // its superclasses. Matching uses only the name and the count, so of two overloads with
        // the same count, the first one listed wins.
        for (Class<?> api : service.getClass().getInterfaces()) {
            for (Method method : api.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(String.format("%s has no method %s with %d argument(s)",
                service.getClass().getSimpleName(), name, argCount));
    }

    /** Each JSON argument becomes the type the method declares. */
    private static Object[] convertArgs(Method method, Object[] rawArgs) {
        Gson gson = JsonUtil.gson();
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[rawArgs.length];
        for (int i = 0; i < rawArgs.length; i++) {
            // Each raw value is written to a JSON tree and read back as the declared generic type.
            // For example, a map {"name":"t1"} becomes the parameter's class with name "t1". Null
            // stays null. types is as long as rawArgs because findMethod matched the parameter
            // count.
            args[i] = rawArgs[i] == null ? null : gson.fromJson(gson.toJsonTree(rawArgs[i]), types[i]);
        }
        return args;
    }

    private void respond(RteRequest request, Object data, Throwable ex) {
        RteResponse response = new RteResponse(request.taskId, request.traceId, data, ex, false);
        String topic = ClientTopic.of(edgeId, clientId, RESPONSE_CONTEXT);
        if (ex != null) {
            log.warn("[{}] RTE request {}.{} failed: {}", request.taskId, request.service, request.method, response.error.message);
        }
        // The publish is not awaited, so the calling thread is freed at once. A failed publish is
        // only logged and the request gets no second answer.
        mqttClient.publishAsync(topic, MessageSerializer.serialize(response)).whenComplete((ok, publishError) -> {
            if (publishError != null) {
                log.error("[{}] Could not publish RTE response to {}: {}", request.taskId, topic,
                        LogHelper.getCause(publishError));
            }
        });
    }

    @Override
    public void close() {
        // Unsubscribing first stops new requests; shutdown then lets queued handle calls finish.
        // Answers for pending TaskFutures can still be published after close, because they run on
        // whichever thread completes the future.
        mqttClient.unsubscribe(requestTopic(edgeId, clientId));
        executor.shutdown();
    }
}
