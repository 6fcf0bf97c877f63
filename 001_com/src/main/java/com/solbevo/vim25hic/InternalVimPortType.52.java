package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Service endpoint interface for the "urn:internalvim25" namespace. Every operation uses the same
 * namespace for its wrapper elements, parameters and result, and a server that does not expect
 * exactly this namespace will reject the request.
 */
@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Listing ObjectFactory makes the JAXB context load every type the factory registers, not only
    // the types named in these signatures. Without it, a response carrying a subtype through
    // xsi:type that no signature refers to could not be unmarshalled.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "RetrieveObjectScheduledTask", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveObjectScheduledTask", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveObjectScheduledTaskRequestType")
    @ResponseWrapper(localName = "RetrieveObjectScheduledTaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveObjectScheduledTaskResponse")
    public List<ManagedObjectReference> retrieveObjectScheduledTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        ManagedObjectReference obj)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param entity
     * @param _this
     * @throws AuthMinimumAdminPermissionFaultMsg
     * @throws ManagedObjectNotFoundFaultMsg
     */
    @WebMethod(operationName = "MarkServiceProviderEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkServiceProviderEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkServiceProviderEntitiesRequestType")
    @ResponseWrapper(localName = "MarkServiceProviderEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkServiceProviderEntitiesResponse")
    public void markServiceProviderEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws AuthMinimumAdminPermissionFaultMsg, ManagedObjectNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param entity
     * @param _this
     * @throws ManagedObjectNotFoundFaultMsg
     */
    @WebMethod(operationName = "UnmarkServiceProviderEntities", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnmarkServiceProviderEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmarkServiceProviderEntitiesRequestType")
    @ResponseWrapper(localName = "UnmarkServiceProviderEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnmarkServiceProviderEntitiesResponse")
    public void unmarkServiceProviderEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws ManagedObjectNotFoundFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "RetrieveServiceProviderEntities", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveServiceProviderEntities", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveServiceProviderEntitiesRequestType")
    @ResponseWrapper(localName = "RetrieveServiceProviderEntitiesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveServiceProviderEntitiesResponse")
    public List<ManagedObjectReference> retrieveServiceProviderEntities(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param networkSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "prepareVcha_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "prepareVcha_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareVchaRequestType")
    @ResponseWrapper(localName = "prepareVcha_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PrepareVchaTaskResponse")
    public ManagedObjectReference prepareVchaTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "networkSpec", targetNamespace = "urn:internalvim25")
        VchaClusterNetworkSpec networkSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param deploymentSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "deployVcha_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "deployVcha_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeployVchaRequestType")
    @ResponseWrapper(localName = "deployVcha_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeployVchaTaskResponse")
    public ManagedObjectReference deployVchaTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "deploymentSpec", targetNamespace = "urn:internalvim25")
        VchaClusterDeploymentSpec deploymentSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param configSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "configureVcha_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "configureVcha_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureVchaRequestType")
    @ResponseWrapper(localName = "configureVcha_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureVchaTaskResponse")
    public ManagedObjectReference configureVchaTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "configSpec", targetNamespace = "urn:internalvim25")
        VchaClusterConfigSpec configSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param passiveDeploymentSpec
     * @param sourceVcSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "createPassiveNode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "createPassiveNode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePassiveNodeRequestType")
    @ResponseWrapper(localName = "createPassiveNode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreatePassiveNodeTaskResponse")
    public ManagedObjectReference createPassiveNodeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "passiveDeploymentSpec", targetNamespace = "urn:internalvim25")
        PassiveNodeDeploymentSpec passiveDeploymentSpec,
        @WebParam(name = "sourceVcSpec", targetNamespace = "urn:internalvim25")
        SourceNodeSpec sourceVcSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param witnessDeploymentSpec
     * @param sourceVcSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "createWitnessNode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "createWitnessNode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateWitnessNodeRequestType")
    @ResponseWrapper(localName = "createWitnessNode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateWitnessNodeTaskResponse")
    public ManagedObjectReference createWitnessNodeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "witnessDeploymentSpec", targetNamespace = "urn:internalvim25")
        NodeDeploymentSpec witnessDeploymentSpec,
        @WebParam(name = "sourceVcSpec", targetNamespace = "urn:internalvim25")
        SourceNodeSpec sourceVcSpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.VchaClusterConfigInfo
     */
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "getVchaConfig", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVchaConfigRequestType")
    @ResponseWrapper(localName = "getVchaConfigResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVchaConfigResponse")
    public VchaClusterConfigInfo getVchaConfig(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "destroyVcha_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "destroyVcha_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyVchaRequestType")
    @ResponseWrapper(localName = "destroyVcha_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyVchaTaskResponse")
    public ManagedObjectReference destroyVchaTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param mode
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "setClusterMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "setClusterMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetClusterModeRequestType")
    @ResponseWrapper(localName = "setClusterMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetClusterModeTaskResponse")
    public ManagedObjectReference setClusterModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "mode", targetNamespace = "urn:internalvim25")
        String mode)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "getClusterMode", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetClusterModeRequestType")
    @ResponseWrapper(localName = "getClusterModeResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetClusterModeResponse")
    public String getClusterMode(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.VchaClusterHealth
     */
    @WebMethod(operationName = "GetVchaClusterHealth", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetVchaClusterHealth", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVchaClusterHealthRequestType")
    @ResponseWrapper(localName = "GetVchaClusterHealthResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetVchaClusterHealthResponse")
    public VchaClusterHealth getVchaClusterHealth(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param planned
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "initiateFailover_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "initiateFailover_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFailoverRequestType")
    @ResponseWrapper(localName = "initiateFailover_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFailoverTaskResponse")
    public ManagedObjectReference initiateFailoverTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "planned", targetNamespace = "urn:internalvim25")
        boolean planned)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param entity
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "OpenInventoryViewFolder", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "OpenInventoryViewFolder", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OpenInventoryViewFolderRequestType")
    @ResponseWrapper(localName = "OpenInventoryViewFolderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.OpenInventoryViewFolderResponse")
    public List<ManagedObjectReference> openInventoryViewFolder(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param entity
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "CloseInventoryViewFolder", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CloseInventoryViewFolder", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloseInventoryViewFolderRequestType")
    @ResponseWrapper(localName = "CloseInventoryViewFolderResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CloseInventoryViewFolderResponse")
    public List<ManagedObjectReference> closeInventoryViewFolder(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param add
     * @param _this
     * @param remove
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "ModifyListView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ModifyListView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ModifyListViewRequestType")
    @ResponseWrapper(localName = "ModifyListViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ModifyListViewResponse")
    public List<ManagedObjectReference> modifyListView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "add", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> add,
        @WebParam(name = "remove", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> remove)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param obj
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     */
    @WebMethod(operationName = "ResetListView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ResetListView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetListViewRequestType")
    @ResponseWrapper(localName = "ResetListViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetListViewResponse")
    public List<ManagedObjectReference> resetListView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> obj)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param view
     * @param _this
     */
    @WebMethod(operationName = "ResetListViewFromView", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ResetListViewFromView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetListViewFromViewRequestType")
    @ResponseWrapper(localName = "ResetListViewFromViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ResetListViewFromViewResponse")
    public void resetListViewFromView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "view", targetNamespace = "urn:internalvim25")
        ManagedObjectReference view)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     */
    @WebMethod(operationName = "DestroyView", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DestroyView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyViewRequestType")
    @ResponseWrapper(localName = "DestroyViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DestroyViewResponse")
    public void destroyView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "CreateInventoryView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateInventoryView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateInventoryViewRequestType")
    @ResponseWrapper(localName = "CreateInventoryViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateInventoryViewResponse")
    public ManagedObjectReference createInventoryView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param type
     * @param recursive
     * @param container
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "CreateContainerView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateContainerView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateContainerViewRequestType")
    @ResponseWrapper(localName = "CreateContainerViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateContainerViewResponse")
    public ManagedObjectReference createContainerView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "container", targetNamespace = "urn:internalvim25")
        ManagedObjectReference container,
        @WebParam(name = "type", targetNamespace = "urn:internalvim25")
        List<String> type,
        @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
        boolean recursive)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param _this
     * @param obj
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "CreateListView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateListView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateListViewRequestType")
    @ResponseWrapper(localName = "CreateListViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateListViewResponse")
    public ManagedObjectReference createListView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "obj", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> obj)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws RuntimeFaultFaultMsg
     * @param view
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     */
    @WebMethod(operationName = "CreateListViewFromView", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateListViewFromView", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateListViewFromViewRequestType")
    @ResponseWrapper(localName = "CreateListViewFromViewResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateListViewFromViewResponse")
    public ManagedObjectReference createListViewFromView(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "view", targetNamespace = "urn:internalvim25")
        ManagedObjectReference view)
        throws RuntimeFaultFaultMsg
    ;

    /**
     *
     * @throws InvalidStateFaultMsg
     * @throws RuntimeFaultFaultMsg
     * @throws ToolsUnavailableFaultMsg
     * @param _this
     * @param volumes
     * @param generateManifests
     */
    @WebMethod(operationName = "StartBackup", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "StartBackup", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartBackupRequestType")
    @ResponseWrapper(localName = "StartBackupResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartBackupResponse")
    public void startBackup(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "generateManifests", targetNamespace = "urn:internalvim25")
        boolean generateManifests,
        @WebParam(name = "volumes", targetNamespace = "urn:internalvim25")
        List<String> volumes)
        throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, ToolsUnavailableFaultMsg
    ;

}
