/*
 * Base for Nutanix provider operations that sets up the provider connection and runs work
 * asynchronously, reporting each outcome to registered callbacks. Subclasses hand a Callable to
 * runAsyncTask, which submits it through the shared FutureManager and at once returns a TaskInfo
 * carrying the future's id. When the future completes, onComplete sets that TaskInfo's status and
 * message from the returned XpeTask or the exception, then triggers the registered consumers with
 * it.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import static com.vmware.vwsa.utils.LogHelper.getCause;
import static org.apache.commons.lang3.ObjectUtils.isEmpty;

import com.solbevo.horizon.sg.common.rte.util.CallbacksSimple;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.ProviderInitializer;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.task.TaskFuture;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NutanixBaseOperations<T extends XpeTask> implements ProviderInitializer<ProviderAccessNutanix>, TaskManager {
    @Getter
    protected final FutureManager futureManager;

    public CallbacksSimple<Consumer<TaskInfo>> callbacksSimple;

    public NutanixBaseOperations ( FutureManager futureManager) {
        this.callbacksSimple = new CallbacksSimple<>( "XPE-Callback");
        this.futureManager = futureManager;
    }

    @Override
    public void init(ProviderAccessNutanix providerAccessNutanix, X509TrustManager tm) {
        // Both shorter overloads fill in the V4 API, and this one also the HCS deployment type,
        // before delegating to the four-argument init.
        this.init(providerAccessNutanix, tm,DeploymentType.HCS, NutanixApiVersion.V4);
    }

    @Override
    public void init(ProviderAccessNutanix providerAccess, X509TrustManager tm, DeploymentType cosmosHcs) {
        this.init(providerAccess, tm, cosmosHcs, NutanixApiVersion.V4);
    }

    /**
     * Connects through the library, or refreshes the connection already registered for the URL.
     */
    @Override
    public void init(ProviderAccessNutanix providerAccess, X509TrustManager tm, DeploymentType deploymentType, NutanixApiVersion apiVersion) {
        // A new ProviderInitializerImpl is made on each call and not kept, so this object holds no
        // connection state of its own.
        new ProviderInitializerImpl().init(providerAccess, tm, deploymentType, apiVersion);
    }

    @Override
    public void registerCallback(Consumer<TaskInfo> callback) {
        this.callbacksSimple.add(callback);
    }

    @Override
    public void unRegisterCallback(Consumer<TaskInfo> callback) {
        this.callbacksSimple.remove(callback);
    }

    @Override
    public Collection<TaskInfo> getTasks(Set<String> taskIds) {
        return null;
    }

    @Override
    public TaskInfo getTask(String taskId) {
        return null;
    }

    protected TaskInfo runAsyncTask(Callable<T> templateTaskCallable) {
        TaskFuture<T> taskFuture = futureManager.run(templateTaskCallable);
        // The TaskInfo is built before the work finishes so the caller gets the id right away;
        // onComplete fills in status and message later on this same instance.
        TaskInfo taskInfo = new TaskInfo(taskFuture.id());
        // whenCompleteAsync runs onComplete on another thread after the future finishes, normally
        // or exceptionally; on failure ret is null and ex holds the exception.
        taskFuture.future().whenCompleteAsync((ret, ex) -> this.onComplete(ret, taskInfo, ex));
        return taskInfo;
    }

    protected void onComplete(T task, TaskInfo taskInfo, Throwable exception) {
        // A TaskInfo already marked ERROR is sent to callbacks unchanged, without looking at the
        // task or the exception.
        if (taskInfo.getStatus() == TaskInfo.Status.ERROR) {
            this.callbacksSimple.trigger(output -> output.accept(taskInfo), taskInfo.getId());
            return;
        }
        // commons-lang isEmpty is true for a null result, so a future that failed lands here with
        // the exception's cause as the message.
        if (isEmpty(task)) {
            log.info("[{}] Task completed with no result, exception: {}", taskInfo.getId(), exception);
            taskInfo.setStatus(TaskInfo.Status.ERROR);
            taskInfo.setMessage(getCause(exception));
            this.callbacksSimple.trigger(output -> output.accept(taskInfo), taskInfo.getId());
            return;
        }
        log.info("[{}] Task completed with status: {}, exception: {}", taskInfo.getId(), task.getTaskStatus(), exception);
        // SUCCESS is set first and downgraded below; for example, a task still RUNNING with no
        // exception ends as ERROR carrying task.getErrorMessage().
        taskInfo.setStatus(TaskInfo.Status.SUCCESS);
        if (task.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED) || task.getTaskStatus().equals(XpeTask.TaskStatus.RUNNING)) {
            taskInfo.setStatus(TaskInfo.Status.ERROR);
            taskInfo.setMessage(isEmpty(exception) ? task.getErrorMessage() : getCause(exception));
        }
        // Each path through onComplete calls trigger once, passing the TaskInfo id with the
        // action.
        this.callbacksSimple.trigger(output -> output.accept(taskInfo), taskInfo.getId());
    }
}
