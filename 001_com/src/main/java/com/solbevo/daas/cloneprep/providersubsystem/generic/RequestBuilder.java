/*
 * Converts clone-prep model objects into provider API requests, and a connection spec into the
 * settings used to reach a provider. Each build method creates a request, stamps it with a fresh
 * random UUID as request id, and fills its parts through SpecBuilder. Those parts are mostly a
 * workload container spec, a one-element list of VM or template specs, and a VM container spec
 * derived from the template spec. Methods taking a cloneIndex act on one clone chosen from the
 * caller's spec. buildProviderSettings checks the client name, then packs host, credentials,
 * optional port and thumbprint, and a trust manager into ProviderSettings.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.common.CPInvalidParameterException;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.rest.server.ServerMain;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.X509TrustManager;

/**
 * Has only static methods and no fields, so calls share no state.
 */
public class RequestBuilder {
    public static ProviderSettings buildProviderSettings(ProviderConfig.ProviderConnectionSpec connectionSpec) throws CPInvalidParameterException
    {
        // This check runs before valueOf because Enum.valueOf throws NullPointerException on null,
        // and the catch below would not turn that into a parameter error.
        if (connectionSpec.providerClientName == null) {
            throw new CPInvalidParameterException("Provider client name is required if client is not pre-initialized", "providerClientName", CPInvalidParameterException.Reason.NullOrEmpty);
        }

        ProviderType providerType;
        try {
            // valueOf needs the exact constant spelling, so a name that differs only in letter
            // case is rejected as unsupported.
            providerType = ProviderType.valueOf(connectionSpec.providerClientName);
        } catch (IllegalArgumentException e) {
            throw new CPInvalidParameterException("Unsupported provider client name: " + connectionSpec.providerClientName, "providerClientName", CPInvalidParameterException.Reason.ValidationFailure);
        }

        // Parameters are passed by field name. Port and thumbprint are added only when non-null,
        // so an unset value is left out rather than sent as null.
        var parameters = new ArrayList<FieldValue>();
        parameters.add(new PrimitiveValue("hostname", connectionSpec.providerConnId.urlEndPoint));
        if (connectionSpec.providerConnId.port != null) {
            parameters.add(new PrimitiveValue("port", connectionSpec.providerConnId.port));
        }
        parameters.add(new PrimitiveValue("username", connectionSpec.providerConnId.userName));
        // The lambda keeps a reference to connectionSpec and reads its password field whenever the
        // secret is requested, not when the settings are built.
        parameters.add(new SecretValue("password", () -> connectionSpec.password));
        if (connectionSpec.sslCertThumbprint != null) {
            parameters.add(new PrimitiveValue("thumbprint", connectionSpec.sslCertThumbprint));
        }
        // The auth type is fixed to username and password whatever the provider type.
        return new ProviderSettings(
            connectionSpec.providerConnId.uuid,
            providerType,
            AuthType.USERNAME_PASSWORD,
            parameters,
            getTrustManager(connectionSpec)
        );
    }

    /**
     * A trust manager supplied on the connection spec takes precedence, and otherwise the
     * test-mode helper decides.
     */
    private static X509TrustManager getTrustManager(ProviderConfig.ProviderConnectionSpec connectionSpec){
        if(connectionSpec.x509TrustManager != null) {
            return connectionSpec.x509TrustManager;
        }
        return getTestTrustManager();
    }

    private static X509TrustManager getTestTrustManager() {
        // Accept all certificates in test mode
        if(!ServerMain.isTestMode()) {
            return null;
        }
        return new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        };
    }

    public static CreateContainerRequest buildCreateContainerRequest(TemplateSpec templateSpec) {
        var ccr = new CreateContainerRequest();
        // Each call gets a new random id, so two requests built from the same spec still differ.
        ccr.setRequestId(UUID.randomUUID().toString());
        // List.of gives an immutable list and throws NullPointerException if the built spec is
        // null.
        ccr.setVmContainerSpecs(List.of(
            SpecBuilder.buildVmContainerSpec(templateSpec)
        ));
        return ccr;
    }

    public static DeleteContainerRequest buildDeleteContainerRequest(TemplateSpec templateSpec) {
        var dcr = new DeleteContainerRequest();
        dcr.setRequestId(UUID.randomUUID().toString());
        // Identifies the container the same way the create request does, from the template spec.
        dcr.setVmContainerSpecs(
            List.of(SpecBuilder.buildVmContainerSpec(templateSpec))
        );

        return dcr;
    }

    public static CloneVmRequest buildCloneVmRequest(
        CloneProvisioningSpec provSpec,
        SingleCloneCreationSpec singleCloneCreationSpec,
        ImageType imageType
    ) {
        var request = new CloneVmRequest();
        request.setRequestId(UUID.randomUUID().toString());
        // The workload container spec is built twice, once for the request and once inside the
        // clone spec, and the two calls produce separate objects from the same input.
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(provSpec.workloadContainerSpec));

        var cloneSpec = new CloneSpec();
        // The clone spec describes how the clone is placed and shaped: disk type, source image,
        // compute, storage, networks, compute profile, policies, VM container and VM attributes
        // such as vTPM.
        cloneSpec.setDiskType(SpecBuilder.getDiskType(provSpec.cloneDiskType));
        cloneSpec.setGoldenImageSpec(SpecBuilder.buildGoldenImageSpec(provSpec.masterVmSpec, imageType));
        cloneSpec.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(provSpec.workloadContainerSpec));
        cloneSpec.setComputeContainerSpec(SpecBuilder.buildComputeContainerSpec(provSpec.clusterSpec));
        cloneSpec.setStorageContainerSpec(SpecBuilder.buildStorageContainerSpec(provSpec.storageContainerSpecs));
        cloneSpec.setNetworkSpecs(SpecBuilder.buildNetworkSpec(provSpec.networkSpecs));
        cloneSpec.setComputeProfileSpec(SpecBuilder.buildComputeProfileSpec(provSpec.computeOrideSpec));
        cloneSpec.setPolicySpecs(SpecBuilder.buildPolicySpecs(provSpec.vmPolicySpecs));
        cloneSpec.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(provSpec.templateSpec));
        cloneSpec.setVmAttributesSpec(SpecBuilder.buildVmAttributesSpec(provSpec.enableVtpm, provSpec.templateSpec));
        request.setCloneSpec(cloneSpec);
        // Copies the flag that tells the provider whether the clone takes its network from the
        // golden image.
        request.setUseGoldenImageNetwork(provSpec.useNetworkFromParentImage);

        // Holds exactly one VM spec, so each request creates a single clone.
        request.setVmSpecs(List.of(SpecBuilder.buildVmSpec(singleCloneCreationSpec)));
        return request;
    }

    public static DeleteVmRequest buildDeleteVmRequest(CloneDeleteSpec deleteSpec, int cloneIndex) {
        var request = new DeleteVmRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(deleteSpec.workloadContainerSpec));
        // cloneIndex selects an element of singleCloneSpecs, and a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        request.setVmSpecs(List.of(SpecBuilder.buildVmSpec(deleteSpec.singleCloneSpecs[cloneIndex])));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(deleteSpec.templateSpec));

        return request;
    }

    public static GetVmRequest buildGetVmRequest(VmInfoSpec infoSpec, int cloneIndex) {
        var gvr = new GetVmRequest();
        gvr.setRequestId(UUID.randomUUID().toString());
        // Requests every category of VM information rather than a subset.
        gvr.setVmInfoType(List.of(GetVmRequest.VmInfoType.ALL_INFO));
        gvr.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(infoSpec.workloadContainerSpec));
        gvr.setVmSpecs(List.of(SpecBuilder.buildVmSpec(infoSpec, cloneIndex)));
        gvr.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(infoSpec.templateSpec));

        return gvr;
    }

    public static UpdateVmRequest buildUpdateVmRequest(VmInfoSpec vmInfoSpec, int cloneIndex, boolean enableVtpm) {
        var request = new UpdateVmRequest();
        request.setRequestId(UUID.randomUUID().toString());
        // VTPM is the only update type sent, so the enableVtpm value, true or false, is the one
        // change this request carries.
        request.setVmUpdateTypes(List.of(UpdateVmRequest.UpdateType.VTPM));
        request.setVmAttributesSpec(SpecBuilder.buildVmAttributesSpec(enableVtpm, vmInfoSpec.templateSpec));
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(vmInfoSpec.workloadContainerSpec));
        request.setVmSpecs(List.of(SpecBuilder.buildVmSpec(vmInfoSpec, cloneIndex)));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(vmInfoSpec.templateSpec));
        return request;
    }

    public static VmPowerRequest buildVmPowerRequest(ClonePowerSpec powerSpec, int cloneIndex) {
        var request = new VmPowerRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(powerSpec.workloadContainerSpec));
        // Identifies the target here through the workload container, the clone picked by
        // cloneIndex and its VM container.
        request.setVmSpecs(List.of(SpecBuilder.buildVmSpec(powerSpec.singleCloneSpecs[cloneIndex])));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(powerSpec.templateSpec));

        return request;
    }

    public static CreateVmSnapshotRequest buildCreateVmSnapshotRequest(VmInfoSpec vmInfoSpec, int cloneIndex,
            String snapshotName) {
        var request = new CreateVmSnapshotRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(vmInfoSpec.workloadContainerSpec));
        // The VM spec carries the new snapshot's name alongside the clone's identity.
        request.setVmSpecs(List.of(SpecBuilder.buildVmInfoWithSnapshotName(vmInfoSpec, cloneIndex, snapshotName)));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(vmInfoSpec.templateSpec));
        return request;
    }

    public static RevertVmSnapshotRequest buildRevertVmSnapshotRequest(VmInfoSpec vmInfoSpec, int cloneIndex,
            VmResourceInfo.VmSnapshotSpec snapshotSpec) {
        var request = new RevertVmSnapshotRequest();
        request.setRequestId(UUID.randomUUID().toString());
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(vmInfoSpec.workloadContainerSpec));
        // Reverting targets an existing snapshot, so the whole snapshot spec is passed instead of
        // a name.
        request.setVmSpecs(List.of(SpecBuilder.buildVmInfoWithSnapshotSpec(vmInfoSpec, cloneIndex, snapshotSpec)));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(vmInfoSpec.templateSpec));
        return request;
    }

    public static DeleteVmSnapshotRequest buildDeleteAllSnapshotsRequest(VmInfoSpec vmInfoSpec, int cloneIndex) {
        var request = new DeleteVmSnapshotRequest();
        request.setRequestId(UUID.randomUUID().toString());
        // With this flag set, the VM spec below names the clone only and no single snapshot.
        request.setDeleteAllSnapshots(true);
        request.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(vmInfoSpec.workloadContainerSpec));
        request.setVmSpecs(List.of(SpecBuilder.buildVmSpec(vmInfoSpec, cloneIndex)));
        request.setVmContainerSpec(SpecBuilder.buildVmContainerSpec(vmInfoSpec.templateSpec));
        return request;
    }

    public static CreateTemplateRequest buildCreateTemplateRequest(TemplateVmSpec templateVmSpec) {
        var ctr = new CreateTemplateRequest();
        ctr.setRequestId(UUID.randomUUID().toString());
        ctr.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(templateVmSpec.workloadContainerSpec));
        // Templates pass no image type, so null goes to the golden-image builder.
        ctr.setGoldenImageSpec(SpecBuilder.buildGoldenImageSpec(templateVmSpec, null));
        // Unlike the VM requests, all entries of singleTemplateVmSpecs go out in one request.
        ctr.setTemplateSpecs(SpecBuilder.buildTemplateSpec(templateVmSpec.singleTemplateVmSpecs));
        // The template container is optional. When templateSpec is null none is set, and otherwise
        // only its container name is copied.
        if(templateVmSpec.templateSpec != null) {
            var spec = new VmContainerSpec();
            spec.setName(templateVmSpec.templateSpec.vmContainerName);
            ctr.setTemplateContainer(spec);
        }
        return ctr;
    }

    public static DeleteTemplateRequest buildDeleteTemplateRequest(TemplateVmSpec templateVmSpec) {
        var dtr = new DeleteTemplateRequest();
        dtr.setRequestId(UUID.randomUUID().toString());
        dtr.setWorkloadContainerSpec(SpecBuilder.buildWorkloadContainerSpec(templateVmSpec.workloadContainerSpec));
        // Deletion sends only the workload container and the template entries, with no golden
        // image or template container.
        dtr.setTemplateSpecs(SpecBuilder.buildTemplateSpec(templateVmSpec.singleTemplateVmSpecs));
        return dtr;
    }
}
