/*
 * Connects to a Nutanix Prism endpoint for one provider access record and registers the resulting
 * set of services in NutanixInterfaceFactory under the endpoint URL. Every init overload ends in
 * the four-argument one. If the URL is not yet registered, that call builds a connection config
 * and an SslConfig client, settles the API version, and wraps the client for session reuse. It
 * then builds the V2 and V4 services, the image, VM, category and UAG services, and the task
 * pollers, all sharing one ConnectionManager and one HTTP client. Version negotiation uses
 * connectionManager and apeRequests, so init must assign them first.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.ProviderInitializer;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.PrismCookieJar;
import com.solbevo.horizon.sg.xpe.lib.config.PrismSessionInterceptor;
import com.solbevo.horizon.sg.xpe.lib.config.PrismSessionStore;
import com.solbevo.horizon.sg.xpe.lib.config.SslConfig;
import com.solbevo.horizon.sg.xpe.lib.config.XpeSessionSettings;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.ApeConnectionConfig;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.serializer.VirtualMachineDeserializer;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.lib.service.category.NutanixCategoryService;
import com.solbevo.horizon.sg.xpe.lib.service.category.NutanixCategoryServiceImpl;
import com.solbevo.horizon.sg.xpe.lib.service.image.NutanixImageService;
import com.solbevo.horizon.sg.xpe.lib.service.image.NutanixImageServiceImpl;
import com.solbevo.horizon.sg.xpe.lib.service.uag.NutanixUAGService;
import com.solbevo.horizon.sg.xpe.lib.service.uag.NutanixUAGServiceImpl;
import com.solbevo.horizon.sg.xpe.lib.service.vm.NutanixVMService;
import com.solbevo.horizon.sg.xpe.lib.service.vm.NutanixVMServiceImpl;
import com.solbevo.horizon.sg.xpe.lib.task.ConnectionTask;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.task.TaskStatusPoller;
import com.solbevo.horizon.sg.xpe.lib.task.TaskStatusPollerV4;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
@Data
public class ProviderInitializerImpl implements ProviderInitializer<ProviderAccessNutanix> {

    private ApeConnectionConfig apeConnectionConfig;
    private ConnectionManager connectionManager;
    private SslConfig sslConfig;
    /**
     * After a full init, this holds the client from sessionAwareClient: either the SslConfig
     * client itself or a copy of it with Prism session handling added. Every service and poller
     * below receives this same instance.
     */
    private OkHttpClient httpClient;
    private ApeRequests apeRequests;
    private ConnectionTask connectionTask;
    private ApeServiceImplV2 apeServiceImplV2;
    private ApeServiceImplV4 apeServiceImplV4;
    private NutanixUAGService uagService;
    private NutanixImageService imageService;
    private NutanixVMService vmService;
    private NutanixCategoryService categoryService;

    @Override
    public void init(ProviderAccessNutanix providerAccessNutanix, X509TrustManager x509TrustManager) throws ApeException {
        // Uses the Horizon8 default and a null API version, so the version comes from the system
        // property, the environment variable or the deployment-type default.
        init(providerAccessNutanix,x509TrustManager, DeploymentType.Horizon8, null);
    }

    @Override
    public void init(ProviderAccessNutanix providerAccessNutanix, X509TrustManager x509TrustManager, NutanixApiVersion apiVersion) throws ApeException {
        // Keeps the caller's API version but defaults the deployment type to Horizon8.
        init(providerAccessNutanix,x509TrustManager, DeploymentType.Horizon8, apiVersion);
    }

    @Override
    public void init(ProviderAccessNutanix providerAccessNutanix, X509TrustManager x509TrustManager, DeploymentType deploymentType) throws ApeException {
        // Passes a null API version, so the version is resolved as in the two-argument overload.
        init(providerAccessNutanix,x509TrustManager, deploymentType, null);
    }

    @Override
    public void init(ProviderAccessNutanix providerAccessNutanix, X509TrustManager x509TrustManager, DeploymentType deploymentType, NutanixApiVersion apiVersion) throws ApeException {
        // A factory already registered for this URL with the same thumbprint means a connection
        // exists. It is refreshed in place and returned, so no second set of services or pollers is
        // built. On this path only connectionManager and apeConnectionConfig are assigned on this
        // instance. A new thumbprint needs a new HTTP client, so the connection is built anew below.
        NutanixInterfaceFactory existingFactory = NutanixInterfaceFactory.getInstance(providerAccessNutanix.getUrl());
        if (existingFactory != null && existingFactory.getConnectionManager() != null
                && Objects.equals(existingFactory.getConnectionManager().getConnectionConfig().getThumbprint(), providerAccessNutanix.getThumbprint())) {
            refreshExistingConnection(existingFactory, providerAccessNutanix, deploymentType);
            return;
        }
        // There are two task managers. taskManager serves the V2 service and the V3 poller.
        // taskManagerV4 is shared by the V4 service, the V4 poller and the image, VM, category and
        // UAG services.
        TaskManager taskManager = new TaskManager();
        TaskManager taskManagerV4 = new TaskManager();

        // This default applies only on the full-build path. The refresh path runs before this
        // point and, given a null type, keeps the stored deployment type.
        if(deploymentType == null) {
            deploymentType = DeploymentType.Horizon8;
            log.warn("deploymentType input received was null, setting default deploymentType to Horizon8");
        }
        this.apeConnectionConfig = new ApeConnectionConfig(providerAccessNutanix.getUsername(), providerAccessNutanix.getPassword(),
                                                           providerAccessNutanix.getUrl(), deploymentType);
        this.apeConnectionConfig.setThumbprint(providerAccessNutanix.getThumbprint());
        this.connectionManager = new ConnectionManager(apeConnectionConfig);
        NutanixApiVersion nutanixApiVersion = NutanixApiVersion.V3;
        try {
            this.sslConfig = new SslConfig(providerAccessNutanix.getThumbprint(), x509TrustManager);
            this.apeRequests = new ApeRequests(connectionManager);
            // The version is probed with the unwrapped SslConfig client, before any session cookie
            // jar or interceptor is attached. The call reads apeConnectionConfig for the
            // deployment type, and the V4.2 probe uses connectionManager and apeRequests, all of
            // which are assigned above.
            nutanixApiVersion = getNutanixAPIVersion(sslConfig.getOkHttpClient(), apiVersion);
            this.httpClient = sessionAwareClient(sslConfig.getOkHttpClient(), nutanixApiVersion);
            this.connectionTask = new ConnectionTask(connectionManager, httpClient, apeRequests, nutanixApiVersion);
        }catch (Exception e){
            throw new ApeException(e.getLocalizedMessage(), e);
        }
        // The V2 and V4 services each get their own ApeRequests, VirtualMachineCache and
        // deserializer instances, so nothing is cached across them.
        this.apeServiceImplV2 = new ApeServiceImplV2(connectionManager, new FileProcessor(), taskManager, new ApeRequests(connectionManager),
                                                     httpClient, connectionTask, new VirtualMachineCache(), new VirtualMachineDeserializer());
        // The V4 poller is built before the V4 service because the service takes it as a
        // constructor argument.
        TaskStatusPollerV4 taskStatusPollerV4 = new TaskStatusPollerV4(connectionManager, httpClient, taskManagerV4, new ApeRequests(connectionManager),
                                                                       CustomObjectMapper.getInstance(), nutanixApiVersion);
        this.apeServiceImplV4 = new ApeServiceImplV4(connectionManager, new FileProcessor(), taskManagerV4, new ApeRequests(connectionManager),
                                                     httpClient, connectionTask, new VirtualMachineCache(), new VirtualMachineDeserializer(), nutanixApiVersion, taskStatusPollerV4);
        this.imageService = new NutanixImageServiceImpl(connectionManager, taskManagerV4, apeRequests, httpClient);
        this.vmService = new NutanixVMServiceImpl(connectionManager, taskManagerV4, apeRequests, httpClient);
        this.categoryService = new NutanixCategoryServiceImpl(connectionManager, taskManagerV4, apeRequests, httpClient);
        // The UAG service is built last among these because it takes the image, VM and category
        // services.
        this.uagService = new NutanixUAGServiceImpl(connectionManager, taskManagerV4, apeRequests, httpClient, imageService, vmService, categoryService);
        TaskStatusPoller taskStatusPoller = new TaskStatusPoller(connectionManager, httpClient, taskManager, apeRequests,
                                                                 CustomObjectMapper.getInstance());
        // The V3 poller is started only for a V3 connection, while the V4 poller is always
        // started. For example, if V42 is negotiated, only taskStatusPollerV4 runs.
        if(NutanixApiVersion.isV3(nutanixApiVersion)) {
            taskStatusPoller.startPollingTask();
        }
        taskStatusPollerV4.startPollingTask();
        NutanixInterfaceFactory nutanixInterfaceFactory = new NutanixInterfaceFactory();
        nutanixInterfaceFactory.init(apeServiceImplV2, connectionManager, apeServiceImplV4, nutanixApiVersion, uagService, vmService, categoryService, imageService);
        // Once the factory is registered under the URL, later init calls for that URL and
        // thumbprint take the refresh path above.
        nutanixInterfaceFactory.addInstance(providerAccessNutanix.getUrl(), nutanixInterfaceFactory);
    }

    /**
     * Wrap the base Nutanix HTTP client with Prism session reuse (session cookie jar and
     * session interceptor) when the negotiated API version is not V3 and session reuse is
     * enabled for the deployment type.
     */
    private OkHttpClient sessionAwareClient(OkHttpClient baseClient, NutanixApiVersion nutanixApiVersion) {
        if (NutanixApiVersion.isV3(nutanixApiVersion)) {
            log.info("Prism session reuse does not apply: negotiated API version is V3");
            return baseClient;
        }
        // The deployment type is read from the config that init built, so a null passed to init
        // has already become Horizon8 here.
        DeploymentType deploymentType = connectionManager.getConnectionConfig().getDeploymentType();
        if (!XpeSessionSettings.isSessionReuseEnabled(deploymentType)) {
            return baseClient;
        }
        PrismSessionStore sessionStore = connectionManager.getSessionStore();
        log.info("Prism session reuse enabled for {} - XPE will authenticate once and replay the session cookie",
                 connectionManager.getConnectionConfig().getUrl());
        // newBuilder keeps the base client's settings, including its SSL setup. The cookie jar and
        // the interceptor share the connection manager's session store, which
        // refreshExistingConnection invalidates when credentials change.
        return baseClient.newBuilder()
                .cookieJar(new PrismCookieJar(sessionStore))
                .addInterceptor(new PrismSessionInterceptor(connectionManager, sessionStore))
                .build();
    }

    /**
     * Adopts the registered factory's ConnectionManager and updates its config object in place.
     * Services already holding that manager therefore pick up the new username, password and token
     * without being rebuilt.
     */
    private void refreshExistingConnection(NutanixInterfaceFactory existingFactory, ProviderAccessNutanix providerAccessNutanix, DeploymentType deploymentType) {
        this.connectionManager = existingFactory.getConnectionManager();
        this.apeConnectionConfig = this.connectionManager.getConnectionConfig();

        // The comparison must run before the setters below overwrite the stored values.
        boolean credentialsChanged =
            !Objects.equals(apeConnectionConfig.getUserName(), providerAccessNutanix.getUsername()) ||
            !Objects.equals(apeConnectionConfig.getPassword(), providerAccessNutanix.getPassword()) ||
            !Objects.equals(apeConnectionConfig.getThumbprint(), providerAccessNutanix.getThumbprint());

        apeConnectionConfig.setUserName(providerAccessNutanix.getUsername());
        apeConnectionConfig.setPassword(providerAccessNutanix.getPassword());
        apeConnectionConfig.setUrl(providerAccessNutanix.getUrl());
        apeConnectionConfig.setThumbprint(providerAccessNutanix.getThumbprint());
        // A null deployment type leaves the stored type unchanged.
        if (deploymentType != null) {
            apeConnectionConfig.setDeploymentType(deploymentType);
        }
        // The token is recomputed on every refresh, even when the credentials are unchanged.
        apeConnectionConfig.setEncodedToken(encodeCredentials(apeConnectionConfig));

        // A re-init with identical credentials keeps the current Prism session. Any difference in
        // the compared fields drops the session, so the next request authenticates again.
        if (credentialsChanged) {
            connectionManager.getSessionStore().invalidate("credentials or endpoint changed on re-init");
        }

        log.info("Reusing existing Nutanix connection for {} (credentialsChanged={})",
                apeConnectionConfig.getUrl(), credentialsChanged);
    }

    /**
     * Base64 of the UTF-8 bytes of "user:password". For user "a" and password "b", "a:b" encodes
     * to "YTpi". A null field becomes the text "null" through string concatenation.
     */
    private static String encodeCredentials(ApeConnectionConfig config) {
        return Base64.getEncoder().encodeToString(
                (config.getUserName() + ":" + config.getPassword()).getBytes(StandardCharsets.UTF_8));
    }

    public NutanixApiVersion getNutanixAPIVersion(OkHttpClient client) {
        return getNutanixAPIVersion(client, null);
    }

    public NutanixApiVersion getNutanixAPIVersion(OkHttpClient client, NutanixApiVersion inputApiVersion) {
        // An explicit version skips the property, environment and default lookup, but a requested
        // V42 is still probed.
        if(inputApiVersion != null) {
            log.info("ProviderInitializerImpl input requested version {}", inputApiVersion);
            NutanixApiVersion effectiveApiVersion = resolveEffectiveApiVersion(client, inputApiVersion);
            log.info("ProviderInitializerImpl effective api version {}", effectiveApiVersion);
            return effectiveApiVersion;
        }

        // Check JVM system property first, then environment variable, then default
        String version = System.getProperty("XPE_NUTANIX_API_VERSION");
        // The JVM system property takes precedence over the environment variable of the same name.
        if(version==null) {
            version = System.getenv("XPE_NUTANIX_API_VERSION");
            if (version != null) {
                log.info("XPE_NUTANIX_API_VERSION environment variable {}", version);
            }
        }else {
            log.info("XPE_NUTANIX_API_VERSION system variable {}", version);
        }
        if(version==null) {
            //If HCS is set, fallback to V3, otherwise fallback to V42
            boolean isHcsDeployment = DeploymentType.HCS.equals(apeConnectionConfig.getDeploymentType());
            // For example, with neither variable set, Horizon8 yields "V42", which is then probed,
            // while HCS yields "V3", which is used as is.
            version =  isHcsDeployment ? "V3" : "V42";
            log.info("XPE_NUTANIX_API_VERSION falling back to default {}", version);
        }
        NutanixApiVersion requestedVersion = NutanixApiVersion.fromString(version);
        log.info("ProviderInitializerImpl input requested version {}", requestedVersion.toString());
        NutanixApiVersion effectiveApiVersion = resolveEffectiveApiVersion(client, requestedVersion);
        log.info("ProviderInitializerImpl effective api version {}", effectiveApiVersion.toString());
        return effectiveApiVersion;
    }

    private NutanixApiVersion resolveEffectiveApiVersion(OkHttpClient client, NutanixApiVersion requestedVersion) {
        // Only V42 is probed. V3 and V4 are returned unchanged without any network call.
        if (!NutanixApiVersion.isV42(requestedVersion)) {
            return requestedVersion;
        }
        try {
            if (supportsV42(client)) {
                log.info("Prism Central supports V4.2, using V42");
                return NutanixApiVersion.V42;
            }
        } catch (Exception e) {
            log.warn("V4.2 probe failed, downgrading to V4: {}", e.getMessage());
        }
        log.info("Unable to validate V42, downgrading Nutanix API version from V42 to V4");
        return NutanixApiVersion.V4;
    }

    private boolean supportsV42(OkHttpClient client) {
        // Takes the connection URL and appends the Prism Central port constant. The "$limit=1"
        // query keeps the probe response to at most one cluster.
        String hostUrl = connectionManager.getConnectionConfig().getUrl() + ":" + V3Api.PRISM_CENTRAL_PORT;
        // The clustermgmt v4.2 clusters endpoint serves as the V4.2 probe
        String probeUrl = hostUrl + "/api/clustermgmt/v4.2/config/clusters?$limit=1";
        log.info("check supports V42 (clustermgmt) probeUrl: {}", probeUrl);
        String encoded = Base64.getEncoder().encodeToString(
                (connectionManager.getConnectionConfig().getUserName() + ":"
                 + connectionManager.getConnectionConfig().getPassword()).getBytes(StandardCharsets.UTF_8));
        // The token is stored on the shared connection config before apeRequests builds the probe
        // request, which changes the config as a side effect of probing.
        connectionManager.getConnectionConfig().setEncodedToken(encoded);
        Request req = apeRequests.getRequests(probeUrl);
        // try-with-resources closes the response body whatever the outcome.
        try (Response rsp = client.newCall(req).execute()) {
            // Any successful status counts as V4.2 support. A non-success status such as 404, or
            // an I/O failure, returns false, and the caller then uses V4.
            boolean results = rsp.isSuccessful();
            log.info("V4.2 supportsV42 prob api results: {}", results);
            return results;
        } catch (Exception e) {
            log.warn("V4.2 unable to check if V4.2 is supported: {}", e.getMessage());
            return false;
        }
    }
}
