/*
 * Wraps a SOAP port to a VC server, made through a CXF JAX-WS proxy factory, and keeps one session
 * to that server. The constructor fixes the address and URL. connect fetches the service content,
 * checks the API type and may log in; disconnect logs out and drops the proxy and content. Almost
 * every remote operation runs in the same loop of at most two tries: a server fault becomes a
 * coded VCServerException through vimExceptionHandler, and a transport WebServiceException
 * triggers reconnect and one more try. The proxy, service content, login flag and status are
 * shared mutable state that connect, disconnect and reconnect change together, so remote calls
 * need a prior successful connect.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vim25hic.InternalVimPortType;
import com.solbevo.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vdi.vcwrapper.util.VCUtil;
import com.solbevo.vim25hic.AlarmInfo;
import com.solbevo.vim25hic.ConcurrentAccess;
import com.solbevo.vim25hic.ConcurrentAccessFaultMsg;
import com.solbevo.vim25hic.CustomizationFaultFaultMsg;
import com.solbevo.vim25hic.CustomizationSpecItem;
import com.solbevo.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.solbevo.vim25hic.DuplicateNameFaultMsg;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.FileFault;
import com.solbevo.vim25hic.FileFaultFaultMsg;
import com.solbevo.vim25hic.InsufficientResourcesFault;
import com.solbevo.vim25hic.InsufficientResourcesFaultFaultMsg;
import com.solbevo.vim25hic.InvalidCollectorVersion;
import com.solbevo.vim25hic.InvalidCollectorVersionFaultMsg;
import com.solbevo.vim25hic.InvalidDatastore;
import com.solbevo.vim25hic.InvalidDatastoreFaultMsg;
import com.solbevo.vim25hic.InvalidLocaleFaultMsg;
import com.solbevo.vim25hic.InvalidLoginFaultMsg;
import com.solbevo.vim25hic.InvalidName;
import com.solbevo.vim25hic.InvalidNameFaultMsg;
import com.solbevo.vim25hic.InvalidProperty;
import com.solbevo.vim25hic.InvalidPropertyFaultMsg;
import com.solbevo.vim25hic.InvalidState;
import com.solbevo.vim25hic.InvalidStateFaultMsg;
import com.solbevo.vim25hic.KeyAnyValue;
import com.solbevo.vim25hic.LicenseAssignmentManagerLicenseAssignment;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.NoPermission;
import com.solbevo.vim25hic.NotFoundFaultMsg;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;
import com.solbevo.vim25hic.SecurityError;
import com.solbevo.vim25hic.ServiceContent;
import com.solbevo.vim25hic.TaskInProgress;
import com.solbevo.vim25hic.TaskInProgressFaultMsg;
import com.solbevo.vim25hic.UpdateSet;
import com.solbevo.vim25hic.VimFaultFaultMsg;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;
import com.solbevo.vim25hic.VmConfigFaultFaultMsg;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * Implements AutoCloseable so it can sit in try-with-resources, where close disconnects and
 * swallows connection failures. No method is synchronized, and connect and disconnect change the
 * shared fields without locks.
 */
public class Connection4 implements AutoCloseable {

    private static Logger logger = Logger.getLogger(Connection4.class);
    /**
     * The apiType reported by the server must match this value under Utility.compare, or connect
     * rejects the server with code 1003.
     */
    private static final String VC_PRODUCT_NAME = "VirtualCenter";

    /**
     * Connected is set only at the end of a fully successful connect. Disconnected is set by the
     * constructor and by disconnect.
     */
    private enum ConnectionStatus {
        Connected, Disconnected
    }
    // connection properties
    private String serverName = null;

    private int port = 0;

    private boolean useSSL = false;

    /**
     * Built once in the constructor from the normalized host, port and SSL flag and never rebuilt,
     * so reconnect always targets the same endpoint.
     */
    private String url = null;

    /**
     * Set only by connect(username, password). reconnect takes a non-null value as the signal to
     * log in again.
     */
    private String username = null;

    /**
     * Kept as given and decrypted to text only for the login call. getPassword hands out this same
     * reference.
     */
    private DestroyableString password = null;

    /**
     * Null until the first connect and again after a successful disconnect. connect creates a new
     * proxy only when this is null.
     */
    private InternalVimPortType vimPort = null;

    /**
     * Changed only by the constructor, connect and disconnect. A failed remote call does not
     * change it.
     */
    private ConnectionStatus serviceStatus = null;

    /**
     * Null until connect retrieves it and again after disconnect. getVersion,
     * getPropertyCollector, getRootFolder and most remote calls throw NullPointerException while
     * it is null.
     */
    private ServiceContent serviceContent = null;

    /**
     * Fixed reference to the root ServiceInstance object, the entry point passed to
     * retrieveServiceContent.
     */
    private ManagedObjectReference serviceMor = null;

    /**
     * Starts at construction time, and this class changes it only through setLastUsedTime.
     */
    private Date lastUsedTime = new Date();

    private final int DEFAULT_MAX_RETRIES = 1;

    /**
     * The loops are written as retry <= maxRetries, so a value of 1 gives at most two attempts:
     * the first try, plus one more after a reconnect.
     */
    private final int maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * True only after a successful login, and it decides whether disconnect sends a logout.
     */
    private boolean isAuthenticated = false;
    
    /**
     * 
     * @param serverName
     *            the VC server name, an IP address or a fully qualified
     *            machine name; it is normalized before use
     * @param port
     * @param useSSL
     */
    public Connection4(String serverName, int port, boolean useSSL) {
        
        // The host is normalized before the URL is built from it, so getServerName and getURL both
        // give the normalized form. No network traffic happens in the constructor, and the object
        // starts out Disconnected.
        this.serverName = NetworkAddressUtil.normalizeHostString(serverName);
        this.port = port;
        this.useSSL = useSSL;
        
        this.url = VC.getURLFromComponents(this.serverName, this.port, 
                this.useSSL);

        this.serviceStatus = ConnectionStatus.Disconnected;
        // Type and value are both ServiceInstance, the fixed root object of the API.
        this.serviceMor = new ManagedObjectReference();
        this.serviceMor.setType("ServiceInstance");
        this.serviceMor.setValue("ServiceInstance");
    }

    /**
     * Connect to VC and log in with the given credentials.
     * 
     * @throws VCServerException
     */
    public void connect(String username, DestroyableString password) throws VCServerException {        
        // The credentials are stored before connecting so that reconnect can log in with them
        // later. They stay stored even if this connect fails.
        this.username = username;
        this.password = password;
        connect(true);
    }

    public void connect() throws VCServerException {
        // Fetches the service content without logging in. username is left as it was, so a later
        // reconnect logs in only if credentials were stored earlier.
        connect(false);
    }
    
    /**
     * Connect to VC.
     * 
     * @param authenticate whether to log in to the VC or not
     * @throws VCServerException
     */
    public void connect(boolean authenticate) throws VCServerException {

        try {
            // The factory is built on every call but used only when no proxy exists yet. A second
            // connect without a disconnect reuses the existing proxy.
            JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
            factory.setServiceClass(InternalVimPortType.class);
            if (null == vimPort) {
                vimPort = (InternalVimPortType) factory.create();
            }
            Client client = ClientProxy.getClient(vimPort);
            // The stored URL is handed to the client setup before the first remote call, because
            // the factory is given no address here.
            VCUtils.setVimRequestAttributes(client, url, null, null);
            // The first remote call, which needs no session. A transport failure here surfaces as
            // WebServiceException and becomes code 1001.
            serviceContent = this.vimPort.retrieveServiceContent(serviceMor);
            // A server whose apiType fails this comparison is rejected with code 1003. That
            // VCServerException is not among the catches below, so it leaves connect unwrapped,
            // with the proxy kept and the status not set to Connected.
            if (Utility.compare(VC_PRODUCT_NAME, serviceContent.getAbout()
                    .getApiType(), true) != 0) {
                throw new VCServerException(1003,
                        "Product Type: "
                                + serviceContent.getAbout().getApiType());
            }

            if (authenticate) {
                // login the vc
                ManagedObjectReference sessionManager = this.serviceContent
                        .getSessionManager();
                // Guards the login call. A missing session manager fails as a connection error
                // that carries only a message.
                if (sessionManager == null) {
                    String msg = "Unable to connect vCenter " + this.url
                            + " reason: sessionManager is null or empty";
                    logger.error(msg);
                    throw new VCConnectionFailedException(msg);
                }
                // The password is decrypted just for this call, and the locale argument is passed
                // as null.
                this.vimPort.login(sessionManager, this.username,
                        SecurityManagerUtil.decryptAsText(this.password),
                        null);
                this.isAuthenticated = true;
            }            
            // Reached only when every step above has succeeded, so isConnected reports true only
            // after a complete connect.
            this.serviceStatus = ConnectionStatus.Connected;
        } catch (InvalidLoginFaultMsg e) {
            // Bad credentials get their own code, 1000, so callers can tell them apart from the
            // locale, runtime and transport failures mapped to 1001 below.
            String msg = "Login to vCenter Server failed due to bad username or password.";
            VCUtil.reportException(logger, e, msg);
            throw new VCConnectionFailedException(1000,
                    e, msg);
        } catch (InvalidLocaleFaultMsg 
                | RuntimeFaultFaultMsg
                | WebServiceException e) {
            String msg = "Connection to the vCenter Server " + this.url+ " failed.";
            VCUtil.reportException(logger, e, msg);
            throw new VCConnectionFailedException(1001,
                    e, msg);
        }
    }

    public String getVersion() {
        // Reads the cached service content, so it needs a prior connect and makes no remote call.
        return this.serviceContent.getAbout().getVersion();
    }

    /**
     * Drops the current proxy and session, then connects again, logging in with the stored username
     * and password only if the connection was opened with them. A failing disconnect is only
     * logged, so the new connect still goes ahead.
     */
    private void reconnect() throws VCServerException {
        // A successful disconnect sets vimPort to null, which makes connect build a fresh proxy
        // instead of reusing the failed one.
        try {
            disconnect();
        } catch (VCConnectionFailedException e) {
            logger.debug("Failed to disconnect from vc: " + this.getURL());
        }
        // Any failure in this connect propagates to the caller of the retrying method and ends its
        // loop.
        connect(this.username != null);
    }

    /**
     * Check the connectivity to the VC.
     * 
     * @return
     */
    public boolean isConnected() {
        // Reflects only the last connect or disconnect. No remote check is made here; test makes
        // one.
        return this.serviceStatus == ConnectionStatus.Connected;
    }

    /**
     * It returns the URL of the VC.
     * 
     * @return
     */
    public String getURL() {
        return this.url;
    }

    public String getServerName() {
        return this.serverName;
    }

    public boolean getUseSSL() {
        return this.useSSL;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public DestroyableString getPassword() {
        return this.password;
    }

    public ServiceContent getServiceContent() {
        return this.serviceContent;
    }

    public ManagedObjectReference getPropertyCollector() {
        // Throws NullPointerException when not connected, because serviceContent is null then.
        return this.serviceContent.getPropertyCollector();
    }

    public ManagedObjectReference getRootFolder() {
        return this.serviceContent.getRootFolder();
    }

    /**
     * It disconnects from the VC.
     * 
     * @throws VCConnectionFailedException
     */
    public void disconnect() throws VCConnectionFailedException {
        try {

            // With no proxy there is nothing to release, so a second disconnect call does nothing.
            if (this.vimPort != null) {
                if (this.isAuthenticated) {
                    try {
                        // Logs out only sessions this object logged in. A SecurityError fault from
                        // logout is swallowed and treated as logged out, while any other runtime
                        // fault is rethrown to the outer catch.
                        this.vimPort.logout(this.serviceContent.getSessionManager());
                    } catch (RuntimeFaultFaultMsg e) {
                       if (!(e.getFaultInfo() instanceof SecurityError)) {
                           throw e;
                       }
                    }
                    // Cleared after logout so that a later disconnect or reconnect does not log
                    // out again.
                    this.isAuthenticated = false;
                }
                // Dropping the proxy and the content forces the next connect to create a new proxy
                // and fetch fresh content.
                this.vimPort = null;
                this.serviceContent = null;
                this.serviceStatus = ConnectionStatus.Disconnected;
            }

        } catch (RuntimeFaultFaultMsg e) {
            // On this path the proxy, content and status keep their old values, and the failure is
            // reported with code 1002.
            VCUtil.ignoreExeption(logger, e,
                    "[VC] Failed to disconnect VC");
            throw new VCConnectionFailedException(
                    1002, e);

        } catch (WebServiceException e) {
            // A transport failure during logout still drops the local state without raising, so
            // reconnect can go on.
            this.vimPort = null;
            this.serviceContent = null;
            this.serviceStatus = ConnectionStatus.Disconnected;
        }

    }

    public Date getLastUsedTime() {
        return this.lastUsedTime;
    }

    public void setLastUsedTime(Date lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public ManagedObjectReference destroyVm(ManagedObjectReference vmRef)
            throws VCServerException {
        // Retry pattern shared by the remote methods, with attempts 0 and 1. The fault types and
        // SOAPFaultException go to vimExceptionHandler, which always throws, so they end the loop
        // at once. SOAPFaultException is itself a WebServiceException and must be caught in the
        // first clause, or it would reach the reconnect branch. Only a plain WebServiceException
        // reconnects and tries again.
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // Returns the task reference at once. The destroy runs on the server, and its
                // outcome is not awaited here.
                ManagedObjectReference taskRef = this.vimPort
                        .destroyTask(vmRef);
                return taskRef;
            } catch (VimFaultFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                // reconnect replaces this.vimPort, so the next iteration calls the new proxy.
                reconnect();
            }
        }

        // Reached only after both attempts hit transport errors. The text goes only to the log;
        // the thrown exception carries code 1001.
        String msg = "Failed to destroy virtual machine after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public ManagedObjectReference powerOffVm(ManagedObjectReference vmRef)
            throws VCServerException {

        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // Same two-attempt loop as destroyVm. TaskInProgress and InvalidState faults map
                // to codes 1105 and 1106 in vimExceptionHandler.
                ManagedObjectReference taskRef = this.vimPort
                        .powerOffVMTask(vmRef);
                return taskRef;
            } catch (TaskInProgressFaultMsg 
                    | InvalidStateFaultMsg
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to power off virtual machine after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);

    }

    public ManagedObjectReference resetVm(ManagedObjectReference vmRef)
            throws VCServerException {

        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // Returns the reset task reference without waiting for it to finish.
                ManagedObjectReference taskRef = this.vimPort
                        .resetVMTask(vmRef);
                return taskRef;
            } catch (TaskInProgressFaultMsg 
                    | InvalidStateFaultMsg
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to reset virtual machine after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);

    }

    /**
     * getMethod finds only public methods, inherited ones included, and a null parameter-type
     * array means a method with no parameters. Any reflection failure, such as
     * NoSuchMethodException, yields false.
     */
    private boolean isValidMethodName(Object obj, String methodName,
            Class[] parameterTypes) {
        boolean valid = false;
        try {
            Method method = obj.getClass().getMethod(methodName, parameterTypes);
            if (method != null)
                valid = true;
        } catch (Exception e) {
        }
        return valid;
    }

    /**
     * Property values that are array holders are unwrapped to the value their accessor returns.
     * Any other value is returned as it is.
     */
    private Object decoupleDynamicProperty(DynamicProperty dynamicProperty) {
        Object value = null;
        try {
            if (dynamicProperty == null)
                return value;

            Object propertyValue = dynamicProperty.getVal();
            if (propertyValue != null) {
                // The runtime class name of the value picks the path. A name containing ArrayOf
                // marks a holder type, whose accessor is named after the text that follows
                // ArrayOf.
                String propertyName = propertyValue.getClass().getName();
                int index = propertyName.indexOf("ArrayOf");
                if (index == -1) {
                    value = propertyValue;
                } else {
                    // Example: a value of class ...ArrayOfManagedObjectReference gives
                    // ManagedObjectReference. That is tried first as getManagedObjectReference
                    // and, if absent, as get_managedobjectreference.
                    String methodName = propertyName.substring(index
                            + "ArrayOf".length());
                    if (isValidMethodName(propertyValue, "get" + methodName,
                            null))
                        methodName = "get" + methodName;
                    else
                        methodName = "get_" + methodName.toLowerCase();
                    // getDeclaredMethod looks only at methods declared on the holder class itself,
                    // unlike the public lookup above. A miss throws and is handled by the catch
                    // below.
                    Method method = propertyValue.getClass()
                            .getDeclaredMethod(methodName, (Class[]) null);
                    value = method.invoke(propertyValue, (Object[]) null);
                }
            } else {
                logger.debug("property value == null");
            }
        } catch (Exception e) {
            // Any reflection failure is logged and leaves value null, so getProperty then returns
            // null as if the property were unset.
            VCUtil.reportException(logger, e,
                    "Failed to decouple property");
            logger.debug("Failed to decouple property");
        }
        return value;

    }

    public Object getProperty(ManagedObjectReference mor, String propertyName)
            throws VCServerException {

        Object propertyValue = null;
        // Builds a filter for one path on one object. all is false, so only the named path is
        // returned; skip is false, so the object itself is included.
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.getPathSet().add(propertyName);
        propertySpec.setType(mor.getType());
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(mor);
        objSpec.setSkip(Boolean.FALSE);
        PropertyFilterSpec[] propertyFilterSpec = new PropertyFilterSpec[1];
        propertyFilterSpec[0] = new PropertyFilterSpec();
        propertyFilterSpec[0].getObjectSet().add(objSpec);
        propertyFilterSpec[0].getPropSet().add(propertySpec);

        List<ObjectContent> ocs;

        // Goes through retrieveProperties, so it inherits that method's two-attempt retry and
        // error codes.
        ocs = retrieveProperties(getPropertyCollector(), propertyFilterSpec);

        if (ocs != null) {
            // Only the first property of each result is read. If several results came back, the
            // last one's value would win.
            for (ObjectContent oc : ocs) {
                List<DynamicProperty> dproperties = oc.getPropSet();
                if (dproperties != null && !dproperties.isEmpty()) {
                    DynamicProperty dproperty = dproperties.get(0);
                    if (dproperty != null) {
                        propertyValue = decoupleDynamicProperty(dproperty);
                    }
                }
            }
        }

        // Null means the property was absent, null on the server, or could not be unwrapped.
        return propertyValue;
    }

    public CustomizationSpecItem getCustomizationSpec(
            ManagedObjectReference specManagerRef, String specName)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                CustomizationSpecItem item = this.vimPort.getCustomizationSpec(
                        specManagerRef, specName);
                return item;
            } catch (NotFoundFaultMsg e) {
                // A missing spec is an expected case and returns null instead of throwing.
                return null;
            } catch ( 
                    RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
               vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to load customization spec " + specName
                + " after " + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public List<ObjectContent> retrieveProperties(
            ManagedObjectReference propertyCollector, PropertyFilterSpec[] specs)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // Arrays.asList wraps the array as a fixed-size list. A null array would throw
                // NullPointerException here, which none of the catches below handle.
                List<PropertyFilterSpec> specList = Arrays.asList(specs);
                List<ObjectContent> ocs = this.vimPort.retrieveProperties(
                        propertyCollector, specList);
                return ocs;
            } catch (InvalidPropertyFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
               vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to retrieve properties from the vCenter Server after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public ManagedObjectReference createFilter(
            ManagedObjectReference propertyCollector, PropertyFilterSpec spec,
            boolean partialUpdates) throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                ManagedObjectReference filterSpecRef = this.vimPort
                        .createFilter(propertyCollector, spec, partialUpdates);
                return filterSpecRef;
            } catch (InvalidPropertyFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to create a vCenter filter after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public void destroyFilter(ManagedObjectReference filterRef)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                this.vimPort.destroyPropertyFilter(filterRef);
                // The return leaves the loop after the first success; the destroy call has no
                // result to hand back.
                return;
            } catch (
                    RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }
        String msg = "Failed to destroy filter after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public UpdateSet waitForUpdates(ManagedObjectReference propertyCollector,
            String version) throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // The call waits on the server for changes after the given version. An
                // InvalidCollectorVersion fault maps to code 1108.
                UpdateSet updates = this.vimPort.waitForUpdates(
                        propertyCollector, version);
                return updates;
            } catch (InvalidCollectorVersionFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }
        String msg = "Failed to receive updates from the vCenter after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public ManagedObjectReference getByPath(String path)
            throws VCServerException {
        // Null or empty paths are rejected locally and return null without a remote call.
        if (path == null || path.length() == 0) {
            logger.debug("Unable to retrieve object with empty path: "
                    + path);
            return null;
        }
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // The search index comes from the cached service content. A null result means no
                // object was found at that path, and it is returned rather than treated as an
                // error.
                ManagedObjectReference ref = this.vimPort
                        .findByInventoryPath(this.serviceContent
                                .getSearchIndex(), path);
                if (ref == null) {
                    logger.debug("Unable to locate object with path: "
                            + path);
                }
                return ref;
            } catch (RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to get vCenter path " + path
                + " after " + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public boolean checkCustomizationResources(String guestId)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                this.vimPort.checkCustomizationResources(serviceContent
                        .getCustomizationSpecManager(), guestId);
                // The remote check returns nothing, so getting past it counts as true. A
                // CustomizationFault is reported as false rather than thrown.
                return true;
            } catch (CustomizationFaultFaultMsg e) {
                return false;
            } catch (RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to check customization resources after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public boolean createVmFolder(ManagedObjectReference parent, String name)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                ManagedObjectReference ref = this.vimPort.createFolder(parent,
                        name);
                // False only if the server returns no reference and raises no fault.
                return ref != null;
            } catch (DuplicateNameFaultMsg e) {
                // An existing folder of that name counts as success, so repeated calls with the
                // same name return true.
                logger.debug("VM Folder already exists: " + name);
                return true;
            } catch (InvalidNameFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to create virtual machine folder " + name
                + " after " + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public ManagedObjectReference destroy(ManagedObjectReference ref)
            throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // The same remote call as destroyVm, used here for any managed object.
                ManagedObjectReference task = this.vimPort.destroyTask(ref);
                return task;
            } catch (VimFaultFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to destroy vCenter object after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public ManagedObjectReference reconfigureVm(ManagedObjectReference vmRef,
            VirtualMachineConfigSpec spec) throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // Returns the reconfigure task without waiting. Every listed fault goes through
                // vimExceptionHandler, where a mapped fault type gets its own code and any other
                // gets 1101.
                ManagedObjectReference task = this.vimPort.reconfigVMTask(
                        vmRef, spec);
                return task;
            } catch (
                    InvalidNameFaultMsg
                    | VmConfigFaultFaultMsg 
                    | DuplicateNameFaultMsg
                    | TaskInProgressFaultMsg
                    | FileFaultFaultMsg 
                    | InvalidStateFaultMsg
                    | ConcurrentAccessFaultMsg 
                    | InvalidDatastoreFaultMsg
                    | InsufficientResourcesFaultFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);

            }    catch (WebServiceException e) {
               reconnect();
            }
        }

        String msg = "Failed to reconfigure virtual machine after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    public Map<String, Object> getSettings() throws VCServerException {
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // queryOptions is called with a null name against the setting manager taken from
                // the service content.
                List<OptionValue> options = this.vimPort.queryOptions(
                        this.serviceContent.getSetting(), null);
                // A new map is built on each attempt. A null or empty option list yields an empty
                // map, and for a repeated key the value listed last is kept.
                Map<String, Object> settings = new HashMap<String, Object>();
                if (options != null && options.size() > 0) {
                    for (OptionValue option : options) {
                        String key = option.getKey();
                        Object value = option.getValue();
                        settings.put(key, value);
                    }
                }
                return settings;
            } catch (InvalidNameFaultMsg 
                    | RuntimeFaultFaultMsg
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to reconfigure virtual machine after "
                + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);
    }

    /**
     * handle the VIM exception
     * 
     * @param e
     * @throws VCServerException
     */
    private void vimExceptionHandler(Exception e) throws VCServerException {
        
        // Never returns, because every path ends in the throw below. 1101 is the code for any
        // fault that has no specific mapping or cannot be extracted.
        int errorCode = 1101;
        // getMethodFault extracts the server fault from the exception. When it yields null, the
        // default code stays.
        MethodFault fault = VmException25.getMethodFault(e);
        if (null != fault) {
            // The checks run in this order and the first matching type wins, so a fault that is an
            // instance of two listed types gets the earlier code. Example: an InvalidName fault
            // gives 1102, and a NoPermission fault gives 1103.
            if (fault instanceof NoPermission) {
                errorCode = 1103;
            } else if (fault instanceof InvalidName) {
                errorCode = 1102;
            } else if (fault instanceof TaskInProgress) {
                errorCode = 1105;
            } else if (fault instanceof InvalidState) {
                errorCode = 1106;
            } else if (fault instanceof InvalidProperty) {
                errorCode = 1107;
            } else if (fault instanceof InvalidCollectorVersion) {
                errorCode = 1108;
            } else if (fault instanceof FileFault) {
                errorCode = 1109;
            } else if (fault instanceof ConcurrentAccess) {
                errorCode = 1110;
            } else if (fault instanceof InvalidDatastore) {
                errorCode = 1111;
            } else if (fault instanceof InsufficientResourcesFault) {
                errorCode = 1112;
            }
        }
        logger.debug("VC error: " + e.getMessage(), e);

        // The original exception is kept as the cause, and its message is reused.
        throw new VCServerException(errorCode, e.getMessage(), e);
    }

    public boolean test() throws VCServerException {

        // A round-trip check that reads the root folder's name through getProperty. It returns
        // false if no name comes back; transport and server failures still throw after the usual
        // retry.
        Object name = getProperty(getRootFolder(), "name");
        if (name == null) {
            logger
                    .trace("The name of the root folder can't be found");
            return false;
        } else {
            return true;
        }
    }

    public InternalVimPortType getVimService() {
        return this.vimPort;
    }

    public boolean areAllEsxWithVdiLicenses() throws VCServerException {

        // Works in two steps: the assignment manager reference is read as a property of the
        // licence manager, and then its assignments are queried.
        ManagedObjectReference licMgr = this.serviceContent.getLicenseManager();
        ManagedObjectReference licAssignmentMgr = (ManagedObjectReference) getProperty(
                licMgr, "licenseAssignmentManager");

        List<LicenseAssignmentManagerLicenseAssignment> assignedLicenses = null;
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // The entity argument is null, so no single entity is named in the query.
                assignedLicenses = this.vimPort.queryAssignedLicenses(
                        licAssignmentMgr, null);
                // The break keeps the result. Only a transport failure leaves it null and moves on
                // to the next attempt.
                break;
            } catch (
                    RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }
        // Null here means either both attempts failed on transport or the server returned no list.
        // Both cases give code 1001.
        if (assignedLicenses == null) {
            throw new VCServerException(
                    1001,
                    "Failed to get licenses");
        }
        return areAllEsxHostsLicensedForVDI(assignedLicenses);
    }

    /**
     * Check if all ESX hosts are assigned with VDI Licenses
     * 
     * @return true if all ESX hosts are assigned VDI Licenses
     */
    public boolean areAllEsxHostsLicensedForVDI(
            List<LicenseAssignmentManagerLicenseAssignment> licAssignment) {

        // Return false if no license assignments are available.
        if (licAssignment == null) {
            // A null list counts as not licensed.
            return false;
        }

        // An empty list has no assignment that can fail, so it yields true. Only assignments whose
        // product name contains ESX are judged.
        for (LicenseAssignmentManagerLicenseAssignment assignment : licAssignment) {
            List<KeyAnyValue> licAssignmentProps = assignment
                    .getAssignedLicense().getProperties();

            // Assignments without a ProductName property are skipped.
            KeyAnyValue assignmentProp = getLicenseProperty(licAssignmentProps,
                    "ProductName");
            if (assignmentProp == null)
                continue;
            String licAssignmentPropVal = (String) assignmentProp.getValue();

            // The product-name match is case-sensitive, but the edition match ignores case.
            // Example: product name "ESX Server" passes with edition key "esxVdi", while with
            // "esxEnterprise" the method returns false at once.
            if (licAssignmentPropVal != null
                    && licAssignmentPropVal.indexOf("ESX") != -1) {
                if (!assignment.getAssignedLicense().getEditionKey()
                        .equalsIgnoreCase("esxVdi")) {
                    logger
                            .debug("areAllESXWithVDILicenses: ESX Host "
                                    + assignment.getEntityDisplayName()
                                    + " does not have VDI License edition, "
                                    + assignment.getAssignedLicense()
                                            .getEditionKey());
                    return false;
                }
            }
        }
        return true;
    }

    private KeyAnyValue getLicenseProperty(
            List<KeyAnyValue> licAssignmentProps, String propertyKey) {

        // Skips null entries and returns the first entry whose key equals the given one exactly.
        // Returns null when none matches.
        for (KeyAnyValue licAssignmentProp : licAssignmentProps) {
            if (licAssignmentProp != null) {
                if (licAssignmentProp.getKey().equals(propertyKey)) {
                    return licAssignmentProp;
                }
            }
        }

        return null;
    }

    /**
     * Returns true if the VC License inventory monitoring is disabled or if
     * able to successfully disable it. Throws an exception if unable to query
     * the VC alarms. Returns false if the VC license monitoring alarm could
     * not be found.
     * 
     * @return
     */
    public boolean disableVcAlarmLicenseInv() throws VCServerException {

        // The alarm manager reference comes from the cached service content.
        ManagedObjectReference alarmMgr = this.serviceContent.getAlarmManager();

        List<ManagedObjectReference> vcAllAlarms = null;
        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                // The entity argument is null, so the query names no single entity.
                vcAllAlarms = this.vimPort.getAlarm(alarmMgr, null);
                break;
            } catch (RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }
        // Null after the loop means either both attempts failed on transport or the server
        // returned no list.
        if (vcAllAlarms == null) {
            throw new VCServerException(
                    1001,
                    "Failed to get VC alarms");
        }
        return disableVCAlarmLicenseInventory(vcAllAlarms);
    }

    /**
     * Disable the VC License inventory monitoring alarm. Returns true if the VC
     * license alarm if not enabled or if able to successfully disable it. If
     * the alarm is to be disabled then it throws an exception if unable to do
     * the reconfigure operation. Will return false if the VC License alarm
     * could not be found in the list of alarms.
     * 
     * @param alarms
     *            the list of VC alarms
     * @return
     */
    public boolean disableVCAlarmLicenseInventory(
            List<ManagedObjectReference> alarms) throws VCServerException {

        if (alarms == null) {
            // A null list is rejected explicitly rather than failing inside the loop.
            throw new NullPointerException("alarms parameter is null");
        }

        for (int i = 0; i < alarms.size(); i++) {
            // Makes one property read per alarm until a match is found, and each read has its own
            // retry.
            AlarmInfo alarmInfo = (AlarmInfo) getProperty(alarms.get(i), "info");
            // The name match ignores case. The first matching alarm decides the result, and later
            // alarms are not looked at.
            if (alarmInfo.getName().equalsIgnoreCase(
                    "License inventory monitoring")) {
                logger.debug("Found VC Lic Alarm: : "
                        + alarms.get(i).getValue() + " Alarm Name: "
                        + alarmInfo.getName() + " Enabled: "
                        + Boolean.toString(alarmInfo.isEnabled()));
                // An alarm that is already disabled needs no change, so the method returns true.
                if (alarmInfo.isEnabled() == false) {
                    return true;
                } else {
                    // The fetched info is changed locally and sent back whole, so the alarm's
                    // other settings stay as they were read.
                    alarmInfo.setEnabled(false);
                    // The counter is declared outside the loop so the check after it can tell
                    // whether a break happened. After a success, retry stays at most maxRetries.
                    int retry = 0;
                    for (; retry <= maxRetries; retry++) {
                        try {
                            this.vimPort.reconfigureAlarm(alarms.get(i),
                                    alarmInfo);
                            break;
                        } catch (RuntimeFaultFaultMsg
                                | InvalidNameFaultMsg 
                                | DuplicateNameFaultMsg
                                | SOAPFaultException e) {
                            vimExceptionHandler(e);
                        } catch (WebServiceException e) {
                            reconnect();
                        }
                    }
                    // Only two transport failures leave retry above maxRetries, since server
                    // faults have already thrown from vimExceptionHandler.
                    if (retry > maxRetries) {
                        throw new VCServerException(
                                1001,
                                "Failed to reconfigure VC alarm");
                    }
                    return true;
                }
            }
        }
        // No alarm with that name exists in the list.
        return false;
    }

    public int getFreePortCountForPortgroup(ManagedObjectReference dvsMor,
            String portMoid) throws VCServerException {
        // The criteria select ports of the given port group inside the switch that are not
        // connected, not active and not uplinks. The number of matching keys is returned as the
        // free-port count.
        DistributedVirtualSwitchPortCriteria filter = new DistributedVirtualSwitchPortCriteria();
        filter.setConnected(false);
        filter.setActive(false);
        filter.setUplinkPort(false);
        filter.setScope(dvsMor);
        filter.setInside(true);
        // Clearing first makes the given key the only port group key in the criteria.
        filter.getPortgroupKey().clear();
        filter.getPortgroupKey().add(portMoid);

        for (int retry = 0; retry <= maxRetries; retry++) {
            try {
                List<String> portKeys = this.vimPort.fetchDVPortKeys(dvsMor,
                        filter);
                if (portKeys == null) {
                    // A null key list counts as zero free ports.
                    return 0;
                }
                return portKeys.size();
            } catch (RuntimeFaultFaultMsg 
                    | SOAPFaultException e) {
                vimExceptionHandler(e);
            } catch (WebServiceException e) {
                reconnect();
            }
        }

        String msg = "Failed to fetch available ports for port group "
                + portMoid + "after " + maxRetries + " attempts.";
        logger.error(msg);
        throw new VCConnectionFailedException(
                1001, null);

    }

    @Override
    public void close() {
        // Connection failures are swallowed so that try-with-resources does not fail during
        // cleanup. Other exceptions are not caught here.
        try {
            disconnect();
        } catch (VCConnectionFailedException ex) {
        }
    }
}
