package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({
    // ObjectFactory pulls every type it can create into the JAXB context used for this port, not
    // just the types that appear in method signatures. This matters wherever a declared type is
    // wider than the value sent. The clearest case is setTaskState's result parameter, declared as
    // Object. Whatever is passed there must be a class known to that context, or marshalling fails
    // before the request leaves. The same applies to subclasses sent in place of the declared
    // parameter, return or fault types. A new class reaches the wire only if this factory, or
    // another class listed here, refers to it.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Refresh the Storage DRS recommendations for a datastore cluster.
     * 
     * @param _this
     * @param pod
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshStorageDrsRecommendation", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RefreshStorageDrsRecommendation", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageDrsRecommendationRequestType")
    @ResponseWrapper(localName = "RefreshStorageDrsRecommendationResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageDrsRecommendationResponse")
    public void refreshStorageDrsRecommendation(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pod", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pod)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Refresh the Storage DRS recommendations for a datastore cluster as a task.
     * 
     * @param _this
     * @param pod
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RefreshStorageDrsRecommendationsForPod_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RefreshStorageDrsRecommendationsForPod_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageDrsRecommendationsForPodRequestType")
    @ResponseWrapper(localName = "RefreshStorageDrsRecommendationsForPod_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RefreshStorageDrsRecommendationsForPodTaskResponse")
    public ManagedObjectReference refreshStorageDrsRecommendationsForPodTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pod", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pod)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Configuring Storage DRS for a datastore cluster.
     * 
     * @param modify
     * @param spec
     * @param pod
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureStorageDrsForPod_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureStorageDrsForPod_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureStorageDrsForPodRequestType")
    @ResponseWrapper(localName = "ConfigureStorageDrsForPod_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureStorageDrsForPodTaskResponse")
    public ManagedObjectReference configureStorageDrsForPodTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pod", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pod,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        StorageDrsConfigSpec spec,
        @WebParam(name = "modify", targetNamespace = "urn:internalvim25")
        boolean modify)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Validate the StorageDrsConfigSpec
     * 
     * @param pod
     * @param spec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.LocalizedMethodFault
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ValidateStoragePodConfig", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ValidateStoragePodConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateStoragePodConfigRequestType")
    @ResponseWrapper(localName = "ValidateStoragePodConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateStoragePodConfigResponse")
    public LocalizedMethodFault validateStoragePodConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "pod", targetNamespace = "urn:internalvim25")
        ManagedObjectReference pod,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        StorageDrsConfigSpec spec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Recommend datastores for a storage placement spec.
     * 
     * @param storageSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.StoragePlacementResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RecommendDatastores", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RecommendDatastores", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommendDatastoresRequestType")
    @ResponseWrapper(localName = "RecommendDatastoresResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RecommendDatastoresResponse")
    public StoragePlacementResult recommendDatastores(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "storageSpec", targetNamespace = "urn:internalvim25")
        StoragePlacementSpec storageSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Rank for placement according to the given spec.
     * 
     * @param _this
     * @param spec
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.PlacementRankResult>
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "RankForPlacement", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RankForPlacement", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RankForPlacementRequestType")
    @ResponseWrapper(localName = "RankForPlacementResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RankForPlacementResponse")
    public List<PlacementRankResult> rankForPlacement(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        PlacementRankSpec spec)
        throws InvalidArgumentFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Query storage statistics by profile
     * 
     * @param clusters
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.StorageResourceManagerStorageProfileStatistics>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "QueryStorageStatisticsByProfile", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryStorageStatisticsByProfile", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStorageStatisticsByProfileRequestType")
    @ResponseWrapper(localName = "QueryStorageStatisticsByProfileResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryStorageStatisticsByProfileResponse")
    public List<StorageResourceManagerStorageProfileStatistics> queryStorageStatisticsByProfile(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusters", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> clusters)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To cancel a Task.
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "CancelTask", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "CancelTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelTaskRequestType")
    @ResponseWrapper(localName = "CancelTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CancelTaskResponse")
    public void cancelTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To update the percentage of completion for the Task.
     * 
     * @param _this
     * @param percentDone
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws OutOfBoundsFaultMsg
     */
    @WebMethod(operationName = "UpdateProgress", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateProgress", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateProgressRequestType")
    @ResponseWrapper(localName = "UpdateProgressResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateProgressResponse")
    public void updateProgress(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "percentDone", targetNamespace = "urn:internalvim25")
        int percentDone)
        throws InvalidStateFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To change the state of the Task.
     * 
     * @param _this
     * @param fault
     * @param state
     * @param result
     * @throws RuntimeFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "SetTaskState", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetTaskState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetTaskStateRequestType")
    @ResponseWrapper(localName = "SetTaskStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetTaskStateResponse")
    public void setTaskState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "state", targetNamespace = "urn:internalvim25")
        TaskInfoState state,
        @WebParam(name = "result", targetNamespace = "urn:internalvim25")
        Object result,
        @WebParam(name = "fault", targetNamespace = "urn:internalvim25")
        LocalizedMethodFault fault)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To update the description of the task.
     * 
     * @param _this
     * @param description
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetTaskDescription", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetTaskDescription", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetTaskDescriptionRequestType")
    @ResponseWrapper(localName = "SetTaskDescriptionResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetTaskDescriptionResponse")
    public void setTaskDescription(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "description", targetNamespace = "urn:internalvim25")
        LocalizableMessage description)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Read the next few tasks.
     * 
     * @param maxCount
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.TaskInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReadNextTasks", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadNextTasks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadNextTasksRequestType")
    @ResponseWrapper(localName = "ReadNextTasksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadNextTasksResponse")
    public List<TaskInfo> readNextTasks(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "maxCount", targetNamespace = "urn:internalvim25")
        int maxCount)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Read previous tasks.
     * 
     * @param maxCount
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.TaskInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReadPreviousTasks", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadPreviousTasks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadPreviousTasksRequestType")
    @ResponseWrapper(localName = "ReadPreviousTasksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadPreviousTasksResponse")
    public List<TaskInfo> readPreviousTasks(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "maxCount", targetNamespace = "urn:internalvim25")
        int maxCount)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Create a collector for tasks matching the filter.
     * 
     * @param filter
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateCollectorForTasks", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateCollectorForTasks", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCollectorForTasksRequestType")
    @ResponseWrapper(localName = "CreateCollectorForTasksResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateCollectorForTasksResponse")
    public ManagedObjectReference createCollectorForTasks(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:internalvim25")
        TaskFilterSpec filter)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To create a task based on the parameters.
     * 
     * @param activationId
     * @param obj
     * @param cancelable
     * @param initiatedBy
     * @param parentTaskKey
     * @param taskTypeId
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.TaskInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateTask", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTaskRequestType")
    @ResponseWrapper(localName = "CreateTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTaskResponse")
    public TaskInfo createTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        ManagedObjectReference obj,
        @WebParam(name = "taskTypeId", targetNamespace = "urn:internalvim25")
        String taskTypeId,
        @WebParam(name = "initiatedBy", targetNamespace = "urn:internalvim25")
        String initiatedBy,
        @WebParam(name = "cancelable", targetNamespace = "urn:internalvim25")
        boolean cancelable,
        @WebParam(name = "parentTaskKey", targetNamespace = "urn:internalvim25")
        String parentTaskKey,
        @WebParam(name = "activationId", targetNamespace = "urn:internalvim25")
        String activationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * To create a task based on the parameters. obj contains the moRef whereas objName is
     * for the entity name
     * 
     * @param activationId
     * @param obj
     * @param cancelable
     * @param objName
     * @param initiatedBy
     * @param parentTaskKey
     * @param taskTypeId
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.TaskInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateTaskWithEntityName", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateTaskWithEntityName", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTaskWithEntityNameRequestType")
    @ResponseWrapper(localName = "CreateTaskWithEntityNameResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTaskWithEntityNameResponse")
    public TaskInfo createTaskWithEntityName(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        ManagedObjectReference obj,
        @WebParam(name = "objName", targetNamespace = "urn:internalvim25")
        String objName,
        @WebParam(name = "taskTypeId", targetNamespace = "urn:internalvim25")
        String taskTypeId,
        @WebParam(name = "initiatedBy", targetNamespace = "urn:internalvim25")
        String initiatedBy,
        @WebParam(name = "cancelable", targetNamespace = "urn:internalvim25")
        boolean cancelable,
        @WebParam(name = "parentTaskKey", targetNamespace = "urn:internalvim25")
        String parentTaskKey,
        @WebParam(name = "activationId", targetNamespace = "urn:internalvim25")
        String activationId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Check the user's membership in each of the given groups
     * 
     * @param userName
     * @param group
     * @param _this
     * @return
     *     returns java.util.List<java.lang.Boolean>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckGroupMembership", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckGroupMembership", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckGroupMembershipRequestType")
    @ResponseWrapper(localName = "CheckGroupMembershipResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckGroupMembershipResponse")
    public List<Boolean> checkGroupMembership(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "userName", targetNamespace = "urn:internalvim25")
        String userName,
        @WebParam(name = "group", targetNamespace = "urn:internalvim25")
        List<String> group)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieve users and groups matching the search criteria
     * 
     * @param domain
     * @param exactMatch
     * @param belongsToUser
     * @param belongsToGroup
     * @param findGroups
     * @param findUsers
     * @param searchStr
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.UserSearchResult>
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     */
    @WebMethod(operationName = "RetrieveUserGroups", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveUserGroups", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveUserGroupsRequestType")
    @ResponseWrapper(localName = "RetrieveUserGroupsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveUserGroupsResponse")
    public List<UserSearchResult> retrieveUserGroups(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "domain", targetNamespace = "urn:internalvim25")
        String domain,
        @WebParam(name = "searchStr", targetNamespace = "urn:internalvim25")
        String searchStr,
        @WebParam(name = "belongsToGroup", targetNamespace = "urn:internalvim25")
        String belongsToGroup,
        @WebParam(name = "belongsToUser", targetNamespace = "urn:internalvim25")
        String belongsToUser,
        @WebParam(name = "exactMatch", targetNamespace = "urn:internalvim25")
        boolean exactMatch,
        @WebParam(name = "findUsers", targetNamespace = "urn:internalvim25")
        boolean findUsers,
        @WebParam(name = "findGroups", targetNamespace = "urn:internalvim25")
        boolean findGroups)
        throws NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Create a VRP
     * 
     * @param spec
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "CreateVRP", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateVRP", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVRPRequestType")
    @ResponseWrapper(localName = "CreateVRPResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateVRPResponse")
    public String createVRP(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VirtualResourcePoolSpec spec)
        throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To update the VRP
     * 
     * @param spec
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "UpdateVRP", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateVRP", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVRPRequestType")
    @ResponseWrapper(localName = "UpdateVRPResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateVRPResponse")
    public void updateVRP(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        VRPEditSpec spec)
        throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To delete a VRP
     * 
     * @param vrpId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "DeleteVRP", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteVRP", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVRPRequestType")
    @ResponseWrapper(localName = "DeleteVRPResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteVRPResponse")
    public void deleteVRP(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * To deploy VM to VRP
     * 
     * @param vrpId
     * @param _this
     * @param vm
     * @param cluster
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     * @throws InsufficientResourcesFaultFaultMsg
     */
    @WebMethod(operationName = "DeployVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeployVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeployVMRequestType")
    @ResponseWrapper(localName = "DeployVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeployVMResponse")
    public void deployVM(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster)
        throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * UnDeploy VM from VRP
     * 
     * @param vrpId
     * @param _this
     * @param vm
     * @param cluster
     * @throws RuntimeFaultFaultMsg
     * @throws NotFoundFaultMsg
     * @throws InvalidStateFaultMsg
     */
    @WebMethod(operationName = "UndeployVM", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UndeployVM", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UndeployVMRequestType")
    @ResponseWrapper(localName = "UndeployVMResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UndeployVMResponse")
    public void undeployVM(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "vrpId", targetNamespace = "urn:internalvim25")
        String vrpId,
        @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference vm,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster)
        throws InvalidStateFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

}
