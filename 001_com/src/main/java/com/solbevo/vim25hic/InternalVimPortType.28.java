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
    // @XmlSeeAlso makes JAXB bind ObjectFactory along with this interface, so every type that
    // ObjectFactory registers is known to the binding context. This matters for types that appear
    // in no method signature, such as subtypes that arrive in place of a declared parameter or
    // result type. Without them, JAXB can fail at runtime to marshal or unmarshal those types.
    // Keep the entry even though nothing in this file names ObjectFactory directly.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.VsanUpgradeSystemUpgradeStatus
     * @throws VsanFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryVsanUpgradeStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryVsanUpgradeStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanUpgradeStatusRequestType")
    @ResponseWrapper(localName = "QueryVsanUpgradeStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryVsanUpgradeStatusResponse")
    public VsanUpgradeSystemUpgradeStatus queryVsanUpgradeStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster)
        throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * 
     * @param cluster
     * @param excludeHosts
     * @param performObjectUpgrade
     * @param allowReducedRedundancy
     * @param _this
     * @param downgradeFormat
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws VsanFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "PerformVsanUpgrade_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "PerformVsanUpgrade_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformVsanUpgradeRequestType")
    @ResponseWrapper(localName = "PerformVsanUpgrade_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.PerformVsanUpgradeTaskResponse")
    public ManagedObjectReference performVsanUpgradeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        ManagedObjectReference cluster,
        @WebParam(name = "performObjectUpgrade", targetNamespace = "urn:internalvim25")
        Boolean performObjectUpgrade,
        @WebParam(name = "downgradeFormat", targetNamespace = "urn:internalvim25")
        Boolean downgradeFormat,
        @WebParam(name = "allowReducedRedundancy", targetNamespace = "urn:internalvim25")
        Boolean allowReducedRedundancy,
        @WebParam(name = "excludeHosts", targetNamespace = "urn:internalvim25")
        List<ManagedObjectReference> excludeHosts)
        throws RuntimeFaultFaultMsg, VsanFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveAlarm", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAlarmRequestType")
    @ResponseWrapper(localName = "RemoveAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveAlarmResponse")
    public void removeAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @throws InvalidNameFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReconfigureAlarm", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReconfigureAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureAlarmRequestType")
    @ResponseWrapper(localName = "ReconfigureAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReconfigureAlarmResponse")
    public void reconfigureAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        AlarmSpec spec)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param spec
     * @param _this
     * @param entity
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws InvalidNameFaultMsg
     * @throws DuplicateNameFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CreateAlarm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateAlarmRequestType")
    @ResponseWrapper(localName = "CreateAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateAlarmResponse")
    public ManagedObjectReference createAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
        AlarmSpec spec)
        throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param entity
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.ManagedObjectReference>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetAlarm", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAlarmRequestType")
    @ResponseWrapper(localName = "GetAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAlarmResponse")
    public List<ManagedObjectReference> getAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param entity
     * @return
     *     returns boolean
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AreAlarmActionsEnabled", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AreAlarmActionsEnabled", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AreAlarmActionsEnabledRequestType")
    @ResponseWrapper(localName = "AreAlarmActionsEnabledResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AreAlarmActionsEnabledResponse")
    public boolean areAlarmActionsEnabled(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param entity
     * @param enabled
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableAlarmActions", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableAlarmActions", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAlarmActionsRequestType")
    @ResponseWrapper(localName = "EnableAlarmActionsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAlarmActionsResponse")
    public void enableAlarmActions(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "enabled", targetNamespace = "urn:internalvim25")
        boolean enabled)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @param entity
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.AlarmState>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetAlarmState", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetAlarmState", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAlarmStateRequestType")
    @ResponseWrapper(localName = "GetAlarmStateResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetAlarmStateResponse")
    public List<AlarmState> getAlarmState(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param alarm
     * @param _this
     * @param entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "AcknowledgeAlarm", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "AcknowledgeAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcknowledgeAlarmRequestType")
    @ResponseWrapper(localName = "AcknowledgeAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcknowledgeAlarmResponse")
    public void acknowledgeAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "alarm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference alarm,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param status
     * @param alarm
     * @param _this
     * @param entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetAlarmStatus", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetAlarmStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetAlarmStatusRequestType")
    @ResponseWrapper(localName = "SetAlarmStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetAlarmStatusResponse")
    public void setAlarmStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "alarm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference alarm,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "status", targetNamespace = "urn:internalvim25")
        ManagedEntityStatus status)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param filter
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ClearTriggeredAlarms", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ClearTriggeredAlarms", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearTriggeredAlarmsRequestType")
    @ResponseWrapper(localName = "ClearTriggeredAlarmsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ClearTriggeredAlarmsResponse")
    public void clearTriggeredAlarms(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "filter", targetNamespace = "urn:internalvim25")
        AlarmFilterSpec filter)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param alarm
     * @param _this
     * @param entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableAlarm", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DisableAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableAlarmRequestType")
    @ResponseWrapper(localName = "DisableAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableAlarmResponse")
    public void disableAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "alarm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference alarm,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param alarm
     * @param _this
     * @param entity
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "EnableAlarm", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "EnableAlarm", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAlarmRequestType")
    @ResponseWrapper(localName = "EnableAlarmResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.EnableAlarmResponse")
    public void enableAlarm(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "alarm", targetNamespace = "urn:internalvim25")
        ManagedObjectReference alarm,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param sequenceToken
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.CDCChangeSet
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "WaitForChanges", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "WaitForChanges", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForChangesRequestType")
    @ResponseWrapper(localName = "WaitForChangesResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.WaitForChangesResponse")
    public CDCChangeSet waitForChanges(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sequenceToken", targetNamespace = "urn:internalvim25")
        String sequenceToken)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param changeLogs
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "InitializeSequence", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitializeSequence", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitializeSequenceRequestType")
    @ResponseWrapper(localName = "InitializeSequenceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitializeSequenceResponse")
    public String initializeSequence(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "changeLogs", targetNamespace = "urn:internalvim25")
        List<String> changeLogs)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param sequenceToken
     * @param add
     * @param _this
     * @param remove
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ExchangeSequence", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ExchangeSequence", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExchangeSequenceRequestType")
    @ResponseWrapper(localName = "ExchangeSequenceResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ExchangeSequenceResponse")
    public String exchangeSequence(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "sequenceToken", targetNamespace = "urn:internalvim25")
        String sequenceToken,
        @WebParam(name = "add", targetNamespace = "urn:internalvim25")
        List<String> add,
        @WebParam(name = "remove", targetNamespace = "urn:internalvim25")
        List<String> remove)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param evcGraphicsModeKey
     * @param _this
     * @param evcModeKey
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws EVCConfigFaultFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ConfigureEvcMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ConfigureEvcMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureEvcModeRequestType")
    @ResponseWrapper(localName = "ConfigureEvcMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ConfigureEvcModeTaskResponse")
    public ManagedObjectReference configureEvcModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "evcModeKey", targetNamespace = "urn:internalvim25")
        String evcModeKey,
        @WebParam(name = "evcGraphicsModeKey", targetNamespace = "urn:internalvim25")
        String evcGraphicsModeKey)
        throws EVCConfigFaultFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DisableEvcMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DisableEvcMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableEvcModeRequestType")
    @ResponseWrapper(localName = "DisableEvcMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DisableEvcModeTaskResponse")
    public ManagedObjectReference disableEvcModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param evcGraphicsModeKey
     * @param _this
     * @param evcModeKey
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckConfigureEvcMode_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckConfigureEvcMode_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckConfigureEvcModeRequestType")
    @ResponseWrapper(localName = "CheckConfigureEvcMode_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckConfigureEvcModeTaskResponse")
    public ManagedObjectReference checkConfigureEvcModeTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "evcModeKey", targetNamespace = "urn:internalvim25")
        String evcModeKey,
        @WebParam(name = "evcGraphicsModeKey", targetNamespace = "urn:internalvim25")
        String evcGraphicsModeKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param cnxSpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws HostConnectFaultFaultMsg
     * @throws InvalidLoginFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "CheckAddHostEvc_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CheckAddHostEvc_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckAddHostEvcRequestType")
    @ResponseWrapper(localName = "CheckAddHostEvc_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CheckAddHostEvcTaskResponse")
    public ManagedObjectReference checkAddHostEvcTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cnxSpec", targetNamespace = "urn:internalvim25")
        HostConnectSpec cnxSpec)
        throws HostConnectFaultFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateClusterPolicyPlugin", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateClusterPolicyPlugin", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateClusterPolicyPluginRequestType")
    @ResponseWrapper(localName = "UpdateClusterPolicyPluginResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateClusterPolicyPluginResponse")
    public void updateClusterPolicyPlugin(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param querySpec
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.DataProviderResultSet
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DataProviderQuery", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DataProviderQuery", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderQueryRequestType")
    @ResponseWrapper(localName = "DataProviderQueryResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderQueryResponse")
    public DataProviderResultSet dataProviderQuery(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "querySpec", targetNamespace = "urn:internalvim25")
        DataProviderQuerySpec querySpec)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param queryBatch
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.DataProviderBatchResultSet
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DataProviderQueryBatch", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DataProviderQueryBatch", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderQueryBatchRequestType")
    @ResponseWrapper(localName = "DataProviderQueryBatchResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderQueryBatchResponse")
    public DataProviderBatchResultSet dataProviderQueryBatch(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "queryBatch", targetNamespace = "urn:internalvim25")
        DataProviderBatchQuerySpec queryBatch)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * 
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.DataProviderResourceModelInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "DataProviderGetSchema", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "DataProviderGetSchema", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderGetSchemaRequestType")
    @ResponseWrapper(localName = "DataProviderGetSchemaResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DataProviderGetSchemaResponse")
    public List<DataProviderResourceModelInfo> dataProviderGetSchema(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this)
        throws RuntimeFaultFaultMsg
    ;

}
