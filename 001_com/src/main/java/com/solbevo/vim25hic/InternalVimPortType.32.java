package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "InternalVimPortType", targetNamespace = "urn:internalvim25")
@XmlSeeAlso({
    // Registers every type known to ObjectFactory with the JAXB context behind this interface.
    // Without it, the context holds only the types reachable from the signatures and wrappers. A
    // subtype sent in place of a declared type, for example under an xsi:type attribute inside a
    // List of Event, could then not be bound to its own class. New schema types must be reachable
    // through ObjectFactory to be read or written by these calls.
    ObjectFactory.class
})
public interface InternalVimPortType {


    /**
     * Mark a KMS cluster as the default.
     * 
     * @param clusterId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "MarkDefault", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MarkDefault", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkDefaultRequestType")
    @ResponseWrapper(localName = "MarkDefaultResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MarkDefaultResponse")
    public void markDefault(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusterId", targetNamespace = "urn:internalvim25")
        KeyProviderId clusterId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update a KMIP server.
     * 
     * @param server
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateKmipServer", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateKmipServer", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateKmipServerRequestType")
    @ResponseWrapper(localName = "UpdateKmipServerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateKmipServerResponse")
    public void updateKmipServer(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "server", targetNamespace = "urn:internalvim25")
        KmipServerSpec server)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Remove a KMIP server from a KMIP cluster.
     * 
     * @param clusterId
     * @param serverName
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RemoveKmipServer", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RemoveKmipServer", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKmipServerRequestType")
    @ResponseWrapper(localName = "RemoveKmipServerResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RemoveKmipServerResponse")
    public void removeKmipServer(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusterId", targetNamespace = "urn:internalvim25")
        KeyProviderId clusterId,
        @WebParam(name = "serverName", targetNamespace = "urn:internalvim25")
        String serverName)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * List the KMIP servers.
     * 
     * @param limit
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.KmipClusterInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ListKmipServers", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListKmipServers", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKmipServersRequestType")
    @ResponseWrapper(localName = "ListKmipServersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKmipServersResponse")
    public List<KmipClusterInfo> listKmipServers(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "limit", targetNamespace = "urn:internalvim25")
        Integer limit)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Start a task that retrieves the status of the KMIP servers of the given clusters.
     * 
     * @param clusters
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.ManagedObjectReference
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveKmipServersStatus_Task", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveKmipServersStatus_Task", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveKmipServersStatusRequestType")
    @ResponseWrapper(localName = "RetrieveKmipServersStatus_TaskResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveKmipServersStatusTaskResponse")
    public ManagedObjectReference retrieveKmipServersStatusTask(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusters", targetNamespace = "urn:internalvim25")
        List<KmipClusterInfo> clusters)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Generate a key with the given key provider.
     * 
     * @param keyProvider
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.CryptoKeyResult
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateKey", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateKey", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateKeyRequestType")
    @ResponseWrapper(localName = "GenerateKeyResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateKeyResponse")
    public CryptoKeyResult generateKey(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyProvider", targetNamespace = "urn:internalvim25")
        KeyProviderId keyProvider)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the certificate for a KMIP server
     * 
     * @param keyProvider
     * @param server
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.CryptoManagerKmipServerCertInfo
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveKmipServerCert", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveKmipServerCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveKmipServerCertRequestType")
    @ResponseWrapper(localName = "RetrieveKmipServerCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveKmipServerCertResponse")
    public CryptoManagerKmipServerCertInfo retrieveKmipServerCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyProvider", targetNamespace = "urn:internalvim25")
        KeyProviderId keyProvider,
        @WebParam(name = "server", targetNamespace = "urn:internalvim25")
        KmipServerInfo server)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Uploads a KMIP server certificate for a cluster.
     * 
     * @param certificate
     * @param cluster
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UploadKmipServerCert", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UploadKmipServerCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadKmipServerCertRequestType")
    @ResponseWrapper(localName = "UploadKmipServerCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadKmipServerCertResponse")
    public void uploadKmipServerCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster,
        @WebParam(name = "certificate", targetNamespace = "urn:internalvim25")
        String certificate)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Generates a self-signed client certificate.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateSelfSignedClientCert", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateSelfSignedClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSelfSignedClientCertRequestType")
    @ResponseWrapper(localName = "GenerateSelfSignedClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateSelfSignedClientCertResponse")
    public String generateSelfSignedClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Generates a CSR for a client certificate.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GenerateClientCsr", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GenerateClientCsr", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateClientCsrRequestType")
    @ResponseWrapper(localName = "GenerateClientCsrResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GenerateClientCsrResponse")
    public String generateClientCsr(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the self-signed client certificate.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveSelfSignedClientCert", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveSelfSignedClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSelfSignedClientCertRequestType")
    @ResponseWrapper(localName = "RetrieveSelfSignedClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveSelfSignedClientCertResponse")
    public String retrieveSelfSignedClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the CSR for a client certificate.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveClientCsr", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveClientCsr", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveClientCsrRequestType")
    @ResponseWrapper(localName = "RetrieveClientCsrResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveClientCsrResponse")
    public String retrieveClientCsr(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Retrieves the client certificate.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns java.lang.String
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RetrieveClientCert", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "RetrieveClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveClientCertRequestType")
    @ResponseWrapper(localName = "RetrieveClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RetrieveClientCertResponse")
    public String retrieveClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update a self-signed client certificate.
     * 
     * @param certificate
     * @param cluster
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateSelfSignedClientCert", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateSelfSignedClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSelfSignedClientCertRequestType")
    @ResponseWrapper(localName = "UpdateSelfSignedClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateSelfSignedClientCertResponse")
    public void updateSelfSignedClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster,
        @WebParam(name = "certificate", targetNamespace = "urn:internalvim25")
        String certificate)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Update a KMS-signed client certificate issued for a CSR.
     * 
     * @param certificate
     * @param cluster
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UpdateKmsSignedCsrClientCert", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UpdateKmsSignedCsrClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateKmsSignedCsrClientCertRequestType")
    @ResponseWrapper(localName = "UpdateKmsSignedCsrClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UpdateKmsSignedCsrClientCertResponse")
    public void updateKmsSignedCsrClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster,
        @WebParam(name = "certificate", targetNamespace = "urn:internalvim25")
        String certificate)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Upload a client certificate and private key for the KMS.
     * 
     * @param privateKey
     * @param certificate
     * @param cluster
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UploadClientCert", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UploadClientCert", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadClientCertRequestType")
    @ResponseWrapper(localName = "UploadClientCertResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UploadClientCertResponse")
    public void uploadClientCert(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster,
        @WebParam(name = "certificate", targetNamespace = "urn:internalvim25")
        String certificate,
        @WebParam(name = "privateKey", targetNamespace = "urn:internalvim25")
        String privateKey)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Checks whether the KMS cluster is active.
     * 
     * @param cluster
     * @param _this
     * @return
     *     returns boolean
     * @throws InvalidArgumentFaultMsg
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "IsKmsClusterActive", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "IsKmsClusterActive", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsKmsClusterActiveRequestType")
    @ResponseWrapper(localName = "IsKmsClusterActiveResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.IsKmsClusterActiveResponse")
    public boolean isKmsClusterActive(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "cluster", targetNamespace = "urn:internalvim25")
        KeyProviderId cluster)
        throws InvalidArgumentFaultMsg, RuntimeFaultFaultMsg
    ;

    /**
     * Set the specified cluster as the default KMS cluster for the specified entity.
     * 
     * @param entity
     * @param clusterId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "SetDefaultKmsCluster", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "SetDefaultKmsCluster", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDefaultKmsClusterRequestType")
    @ResponseWrapper(localName = "SetDefaultKmsClusterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.SetDefaultKmsClusterResponse")
    public void setDefaultKmsCluster(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "clusterId", targetNamespace = "urn:internalvim25")
        KeyProviderId clusterId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Gets the default KMS cluster.
     * 
     * @param defaultsToParent
     * @param entity
     * @param _this
     * @return
     *     returns com.solbevo.vim25hic.KeyProviderId
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "GetDefaultKmsCluster", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "GetDefaultKmsCluster", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetDefaultKmsClusterRequestType")
    @ResponseWrapper(localName = "GetDefaultKmsClusterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.GetDefaultKmsClusterResponse")
    public KeyProviderId getDefaultKmsCluster(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "entity", targetNamespace = "urn:internalvim25")
        ManagedObjectReference entity,
        @WebParam(name = "defaultsToParent", targetNamespace = "urn:internalvim25")
        Boolean defaultsToParent)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Query the state for crypto keys.
     * 
     * @param checkKeyBitMap
     * @param keyIds
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.CryptoManagerKmipCryptoKeyStatus>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "QueryCryptoKeyStatus", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "QueryCryptoKeyStatus", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCryptoKeyStatusRequestType")
    @ResponseWrapper(localName = "QueryCryptoKeyStatusResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.QueryCryptoKeyStatusResponse")
    public List<CryptoManagerKmipCryptoKeyStatus> queryCryptoKeyStatus(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "keyIds", targetNamespace = "urn:internalvim25")
        List<CryptoKeyId> keyIds,
        @WebParam(name = "checkKeyBitMap", targetNamespace = "urn:internalvim25")
        int checkKeyBitMap)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Register a KMS cluster with the given management type.
     * 
     * @param managementType
     * @param clusterId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "RegisterKmsCluster", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "RegisterKmsCluster", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterKmsClusterRequestType")
    @ResponseWrapper(localName = "RegisterKmsClusterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.RegisterKmsClusterResponse")
    public void registerKmsCluster(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusterId", targetNamespace = "urn:internalvim25")
        KeyProviderId clusterId,
        @WebParam(name = "managementType", targetNamespace = "urn:internalvim25")
        String managementType)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Unregister a KMS cluster.
     * 
     * @param clusterId
     * @param _this
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "UnregisterKmsCluster", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "UnregisterKmsCluster", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterKmsClusterRequestType")
    @ResponseWrapper(localName = "UnregisterKmsClusterResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.UnregisterKmsClusterResponse")
    public void unregisterKmsCluster(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "clusterId", targetNamespace = "urn:internalvim25")
        KeyProviderId clusterId)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * List KMS clusters.
     * 
     * @param includeKmsServers
     * @param managementTypeFilter
     * @param statusFilter
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.KmipClusterInfo>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ListKmsClusters", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListKmsClusters", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKmsClustersRequestType")
    @ResponseWrapper(localName = "ListKmsClustersResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListKmsClustersResponse")
    public List<KmipClusterInfo> listKmsClusters(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "includeKmsServers", targetNamespace = "urn:internalvim25")
        Boolean includeKmsServers,
        @WebParam(name = "managementTypeFilter", targetNamespace = "urn:internalvim25")
        Integer managementTypeFilter,
        @WebParam(name = "statusFilter", targetNamespace = "urn:internalvim25")
        Integer statusFilter)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Read up to maxCount next events from the event history.
     * 
     * @param maxCount
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Event>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReadNextEvents", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadNextEvents", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadNextEventsRequestType")
    @ResponseWrapper(localName = "ReadNextEventsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadNextEventsResponse")
    public List<Event> readNextEvents(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "maxCount", targetNamespace = "urn:internalvim25")
        int maxCount)
        throws RuntimeFaultFaultMsg
    ;

    /**
     * Read up to maxCount previous events from the event history.
     * 
     * @param maxCount
     * @param _this
     * @return
     *     returns java.util.List<com.solbevo.vim25hic.Event>
     * @throws RuntimeFaultFaultMsg
     */
    @WebMethod(operationName = "ReadPreviousEvents", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadPreviousEvents", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadPreviousEventsRequestType")
    @ResponseWrapper(localName = "ReadPreviousEventsResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadPreviousEventsResponse")
    public List<Event> readPreviousEvents(
        @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
        ManagedObjectReference _this,
        @WebParam(name = "maxCount", targetNamespace = "urn:internalvim25")
        int maxCount)
        throws RuntimeFaultFaultMsg
    ;

}
