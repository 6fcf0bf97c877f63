/*
 * Base service for Prism Central v4 API calls over OkHttp that records each outcome on an XpeTask.
 * The sendRequest overloads execute a request, run a response handler, and then either mark the
 * task succeeded or read the returned Prism task extId and wait on it through pollAndValidateTask.
 * While it waits, the task is keyed by its UUID in the shared TaskManager, which is given the task
 * before polling starts and loses it once polling ends. Every failure path goes through failTask,
 * which marks the task COMPLETED with FAILED and builds the ApeException to throw.
 */
package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.ResponseHandler;
import com.solbevo.horizon.sg.xpe.lib.utils.V4Api;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;

import java.io.IOException;
import java.util.List;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
@Data
public class NutanixServiceBase<T extends XpeTask> {
    protected final ConnectionManager connectionManager;
    protected final TaskManager taskManager;
    protected final OkHttpClient okHttpClient;
    protected final ApeRequests apeRequests;
    /**
     * One shared mapper instance from CustomObjectMapper, used only to parse async response
     * bodies.
     */
    protected final ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    public NutanixServiceBase(ConnectionManager connectionManager, TaskManager taskManager,
            ApeRequests apeRequests, OkHttpClient okHttpClient) {
        this.connectionManager = connectionManager;
        this.taskManager = taskManager;
        this.apeRequests = apeRequests;
        this.okHttpClient = okHttpClient;
    }

    /**
     * Loops only when the task map holds a non-empty entry for this id, sleeping 5 s between
     * polls. Either way it ends with one more poll, and that poll's result is what it returns, so
     * an unknown id gets a single poll.
     */
    @SneakyThrows
    public Boolean taskPoller(String taskId) throws ApeException {
        if (ObjectUtils.isNotEmpty(taskManager.getTaskMap().get(taskId))) {
            while (!taskManager.pollTaskStatus(taskId)) {
                Thread.sleep(5000L);
            }
        }
        return taskManager.pollTaskStatus(taskId);
    }

    /**
     * Polls a batch of task ids until every one has reported done. For example, with [a, b] where
     * a finishes at once and b on the second pass: pass 1 marks a and sleeps after b, pass 2 skips
     * a and marks b, the count reaches 2 and the loop stops.
     */
    @SneakyThrows
    public Boolean taskPoller(List<String> taskIdList) {
        // No ids means nothing to wait for.
        if (taskIdList.size() == 0) {
            return true;
        }
        int completedTaskCount = 0;
        boolean isTargetCountReached = false;
        boolean[] completedTasks = new boolean[taskIdList.size()];
        // Each pass polls every id not yet done in order and sleeps 5 s after each poll that is not yet done.
        while (isTargetCountReached == false && completedTaskCount != taskIdList.size()) {
            for (int i = 0; i < taskIdList.size(); i++) {
                String taskUuid = taskIdList.get(i);
                // Checked before each id, so a pass stops as soon as the last task has been
                // counted.
                if (taskIdList.size() == completedTaskCount) {
                    isTargetCountReached = true;
                    break;
                } else if (completedTasks[i]) {
                    continue;
                } else if (taskManager.pollTaskStatus(taskUuid)) {
                    completedTasks[i] = true;
                    completedTaskCount++;
                } else {
                    Thread.sleep(5000L);
                }
            }
        }
        // The loop exits only once every id has been counted, so this holds whenever the method
        // returns.
        return completedTaskCount == taskIdList.size();
    }

    /**
     * The passed-in task is prepared and handed to taskManager before polling, because taskPoller
     * only loops when the map already has an entry for this UUID.
     */
    public T pollAndValidateTask(String id, T task, String taskUuid) {
        task.setId(id);
        task.setTaskStatus(XpeTask.TaskStatus.RUNNING);
        task.setTaskUuid(taskUuid);
        // An existing iteration count is kept, and only a missing one starts at 1.
        if (task.getTaskIterationCounter() == null) {
            task.setTaskIterationCounter(1);
        }
        log.info("Polling for task {} completion with task UUID {}", task.getTaskId(), taskUuid);
        taskManager.updateTask(taskUuid, task);
        taskPoller(taskUuid);
        log.info("Polling for task {} with id {} finished with status {}", taskUuid, id,
                taskManager.getTask(taskUuid).getPrismCentralTaskStatus());
        // The task is read back from the manager before removal, and this copy is what the caller
        // gets.
        T returnedTask = taskManager.getTask(taskUuid);
        if (returnedTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                && returnedTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
            log.info("Successfully completed task {}", returnedTask.getName());
        } else if (returnedTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                && returnedTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED)) {
            log.error("Failed to complete task {} for id {} || ERROR : {}", returnedTask.getName(), returnedTask.getId(),
                    returnedTask.getErrorMessage());
            // On Prism failure the error is also copied onto the caller's own task object.
            task.setErrorMessage(returnedTask.getErrorMessage());
        }
        log.info("Removing Task : {}", task.getTaskUuid());
        // Removal runs for every outcome, so the UUID never stays in the task map after this
        // returns.
        taskManager.removeTask(task.getTaskUuid());
        return returnedTask;
    }

    /**
     * The default handler ignores the response and the request is synchronous.
     */
    protected T sendRequest(T task, Request request) throws ApeException {
        return sendRequest(task, request, response -> task, false);
    }

    protected T sendRequest(T task, Request request, boolean isAsync) throws ApeException {
        return sendRequest(task, request, response -> task, isAsync);
    }

    protected T sendRequest(T task, Request request, ResponseHandler<T> successHandler) throws ApeException {
        return sendRequest(task, request, successHandler, false);
    }

    /**
     * A non-2xx status or any thrown error marks the task failed and throws. When isAsync is true,
     * the task is polled until Prism Central finishes it.
     */
    protected T sendRequest(T task, Request request, ResponseHandler<T> successHandler, boolean isAsync) throws ApeException {
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // failTask reads the error body into the message before the response is closed.
                throw failTask(task, response, "API call failed with status " + response.code());
            }
            // Peek the body so the success handler can still consume the response
            String asyncBody = isAsync ? response.peekBody(Long.MAX_VALUE).string() : null;
            successHandler.handle(response);
            log.info("Task {} - API call finished successfully", task.getTaskId());
            // The handler's return value is not used here: sync calls return the same task marked
            // SUCCEEDED and COMPLETED.
            if (!isAsync) {
                return markSucceeded(task);
            }

            JsonNode jsonNode = objectMapper.readTree(asyncBody);
            // The async response's data.extId is the Prism task UUID to poll. If either field is
            // missing, get returns null and the resulting NullPointerException lands in the
            // generic catch, which fails the task.
            String taskExtId = jsonNode.get("data").get("extId").asText();
            return pollAndValidateTask(task.getId(), task, taskExtId);
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            log.error("Task {} failed with unexpected error: {}", task.getId(), e.getLocalizedMessage());
            throw failTask(task, e.getLocalizedMessage());
        }
    }

    /**
     * Task-free variant that returns whatever the handler produces, with the request URL in every
     * error message.
     */
    protected <R> R sendRequest(Request request, ResponseHandler<R> successHandler) throws ApeException {
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new ApeException(String.format("API call to %s failed. Response Code: %d, Response Message: %s, Response Body: %s", request.url(),
                        response.code(), response.message(), response.body().string()));
            }
            R handlerResult = successHandler.handle(response);
            log.info("API call to {} finished successfully", request.url());
            return handlerResult;
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(String.format("API call to %s failed with: %s", request.url(), e.getMessage()));
        }
    }

    /**
     * An empty connection config marks the task failed before any URL is built.
     */
    protected void requireConnection(T task) throws ApeException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw failTask(task, "Prism Central Connection Failed");
        }
    }

    protected void requireConnection() throws ApeException {
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed");
        }
    }

    /**
     * The connection check runs first, because formatApiUrl reads the config URL directly.
     */
    protected String buildApiUrl(String baseApi, String path) {
        requireConnection();
        return formatApiUrl(baseApi, path);
    }

    protected String buildApiUrl(T task, String baseApi, String path) {
        requireConnection(task);
        return formatApiUrl(baseApi, path);
    }

    /**
     * The template is filled before the connection check, e.g. "/vms/%s" with "abc" gives path
     * "/vms/abc".
     */
    protected String buildApiUrl(String baseApi, String pathTemplate, Object... args) {
        return buildApiUrl(baseApi, String.format(pathTemplate, args));
    }

    protected String buildApiUrl(T task, String baseApi, String pathTemplate, Object... args) {
        return buildApiUrl(task, baseApi, String.format(pathTemplate, args));
    }

    /**
     * Joins the config URL, a colon, V4Api.PRISM_CENTRAL_PORT, baseApi and path with no separators
     * added, so baseApi and path must bring their own slashes.
     */
    private String formatApiUrl(String baseApi, String path) {
        return String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V4Api.PRISM_CENTRAL_PORT, baseApi, path);
    }

    /**
     * Succeeded pairs with COMPLETED, the same pair pollAndValidateTask checks for success.
     */
    protected T markSucceeded(T task) {
        task.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        return task;
    }

    /**
     * Returns the exception instead of throwing it so callers can write throw failTask(...).
     * COMPLETED with FAILED is the same pair pollAndValidateTask treats as failure.
     */
    protected ApeException failTask(T task, String errorMessage) {
        log.error("Task {} failed: {}", task.getId(), errorMessage);
        task.setErrorMessage(errorMessage)
            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
        ;
        return new ApeException(errorMessage, task);
    }

    /**
     * Reading the body consumes it, and a null body is shown as the text "null".
     */
    protected ApeException failTask(T task, Response response, String context) throws IOException {
        String errorMessage = String.format("%s. Response Code: %s, Response Message: %s, Response Body: %s",
                context, response.code(), response.message(), response.body() != null ? response.body().string() : "null");
        return failTask(task, errorMessage);
    }

    /**
     * createErrorResponse always throws, so this never returns normally.
     */
    @Deprecated
    public ApeException handleErrorMessage(Response response, VmTask task) throws IOException {
        String errorMessage = getExceptionMessage(response, task);
        return createErrorResponse(errorMessage, task);
    }

    @Deprecated
    public ApeException createErrorResponse(String errorMessage, XpeTask vmTask) throws ApeException {
        vmTask.setErrorMessage(errorMessage);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        // Throws even though the signature returns ApeException.
        throw new ApeException(errorMessage, vmTask);
    }

    @Deprecated
    public String getExceptionMessage(Response response, VmTask vmTask) throws IOException {
        log.error("Error while processing Vm Operation: {}, VM Task: {} for Vm: {}, Vm Id : {}", vmTask.getVmOperation(), vmTask.getTaskUuid(),
                vmTask.getName(), vmTask.getId());
        return buildAndLogError(vmTask.getTaskUuid(), vmTask.getVmOperation().toString(), response);
    }

    /**
     * Builds the message from the operation, task id, status code, message and body, then logs it
     * before returning it.
     */
    private String buildAndLogError(String id, String operationType, Response response) throws IOException {
        String errorMessage = String.format("%s Request was not successful for Task Id %s. Response Code: %s, Response Message: %s, Response Body: %s", operationType, id,
                response.code(), response.message(), response.body() != null ? response.body().string() : "null");
        log.error(errorMessage);
        return errorMessage;
    }

}
