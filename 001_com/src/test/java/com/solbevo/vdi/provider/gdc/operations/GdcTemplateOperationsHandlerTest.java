/*
 * Runs deleteTemplates through GdcProviderApi against a local gdc object that holds project "vdi"
 * and image "tmpl". The connection config carries the host, port and a service account key. The
 * token endpoint's certificate is matched by thumbprint. The image must exist before the call and
 * be gone after the operation's outcome reports SUCCEEDED.
 */
package com.solbevo.vdi.provider.gdc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.GdcProviderApi;
import com.solbevo.vdi.provider.gdc.GdcStandIn;
import com.solbevo.vdi.provider.gdc.client.GdcKubernetesClientFactory;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GdcTemplateOperationsHandlerTest {

    /** A template is the image that createTemplates imported under its name. */
    @Test
    void deletingATemplateDeletesItsImage() throws Exception {
        // try-with-resources closes gdc when the test ends, including on a failed assertion.
        try (GdcStandIn gdc = new GdcStandIn()) {
            gdc.addProject("vdi");
            gdc.addImage("vdi", "tmpl", "50G");
            // The key belongs to account "vdi-broker" in project "vdi". It reaches the config only
            // through the SecretValue supplier.
            String key = gdc.createServiceAccountKey("vdi", "vdi-broker");
            // the token endpoint's certificate is trusted by its thumbprint, as the broker stores it
            Thumbprint thumbprint = Thumbprint.fromString(gdc.thumbprint());
            // setDefault replaces the ThumbprintManager for the whole process. Every host and port
            // gets gdc's thumbprint, nothing is deleted, and matching stays enabled.
            ThumbprintManager.setDefault(new ThumbprintManager() {
                public Thumbprint getTrustedThumbprint(String hostname, int port) { return thumbprint; }
                public void deleteThumbprint(String hostname, int port) { }
                public boolean isThumbprintMatchingDisabled() { return false; }
            });
            // The settings hold hostname "localhost", gdc's port and the key secret; the trust
            // manager comes from gdc.
            GdcConnectionConfig config = new GdcConnectionConfig(new ProviderSettings("gdc1", ProviderType.GDC,
                    AuthType.SERVICE_ACCOUNT_KEY_FILE, List.of(new PrimitiveValue<>("hostname", "localhost"),
                    new PrimitiveValue<>("port", gdc.port()), new SecretValue("serviceAccountKey", () -> key)),
                    gdc.trustManager()));
            // The Kubernetes client is built from the same config the API gets, so both reach the
            // same host and port.
            GdcProviderApi api = new GdcProviderApi(config, TaskManager.getInstance(),
                    GdcKubernetesClientFactory.createClient(config));

            WorkloadContainerSpec namespace = new WorkloadContainerSpec();
            namespace.setName("vdi");
            TemplateSpec template = new TemplateSpec();
            template.setName("tmpl");
            // The request names namespace "vdi" and one template "tmpl", the same names passed to
            // addImage, so the template maps to that image.
            DeleteTemplateRequest request = new DeleteTemplateRequest();
            request.setRequestId("r1");
            request.setWorkloadContainerSpec(namespace);
            request.setTemplateSpecs(List.of(template));
            // This check makes the later null meaningful: the image existed before the delete.
            assertNotNull(gdc.get("vdi", "virtualmachineimages", "tmpl"));
            // deleteTemplates returns an outcome that completes later, and the test waits at most
            // 60 seconds for it.
            assertEquals(OperationStatus.SUCCEEDED, api.providerOperations().deleteTemplates(request)
                    .getOutcome().get(60, TimeUnit.SECONDS).getStatus());
            assertNull(gdc.get("vdi", "virtualmachineimages", "tmpl"));
        }
    }
}
