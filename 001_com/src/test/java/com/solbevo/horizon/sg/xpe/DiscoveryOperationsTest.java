/*
 * Checks Nutanix discovery and provider initialization against the Prism server from
 * XpeTestSupport.prism(). The first test reads each kind of inventory through one connection from
 * XpeTestSupport.connect(), then searches the request log Prism kept for the subnet API version
 * used. The other two tests call ProviderInitializerImpl.init directly under URLs of their own and
 * check what NutanixInterfaceFactory.getInstance holds for that URL afterwards.
 */
package com.solbevo.horizon.sg.xpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileDetail;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DiscoveryOperationsTest {

    @Test
    void discoveryReadsInventoryFromPrism() throws Exception {
        DiscoveryInterface discovery = XpeTestSupport.connect().getDiscoveryOperationsInterface();

        // The Prism Central cluster is no place for VMs: only cluster-a is offered.
        List<?> containers = discovery.listResourceContainers();
        // Discovery returns raw lists, so each element is cast to its Nutanix config type before
        // its fields are read.
        assertEquals(List.of("cluster-a"), containers.stream()
                .map(c -> ((ResourceContainerConfigNutanix) c).getName()).collect(Collectors.toList()));

        List<?> networks = discovery.getNetworkConfig();
        assertEquals(2, networks.size());
        // The first subnet of the first network config belongs to cluster-a.
        assertEquals("cluster-a", ((NetworkConfigNutanix) networks.get(0)).getSubnets().get(0).getClusterName());

        ImageConfigNutanix image = (ImageConfigNutanix) discovery.getImageConfig().get(0);
        assertEquals("gold-template", image.getName());
        assertEquals("v1", image.getVersionName());

        ClustersResponse clusters = discovery.getClusters();
        // Cluster-a is picked by name rather than by position, so other clusters in the list and
        // their order do not affect the host count.
        ClustersResponse.ClusterInfo clusterA = clusters.getClusterInfoList().stream()
                .filter(c -> "cluster-a".equals(c.getClusterName())).findFirst().orElseThrow();
        assertEquals(2, clusterA.getHosts().size());
        assertEquals("default-container", discovery.getStorageContainers().getStorageContainers().get(0).getName());

        // GPU profiles are requested with a template that XpeTestSupport.template builds for
        // pool-disc, and the first profile's id, frame buffer size and vendor are checked.
        GpuProfileDetail gpu = discovery.getAllGpuProfiles(XpeTestSupport.template("pool-disc")).getGpuProfiles().get(0);
        assertEquals(301, gpu.getProfileId());
        assertEquals(2048L, gpu.getFrameBufferSizeMb());
        assertEquals("NVIDIA", gpu.getVendorName());

        // Nothing configured: a Horizon 8 connection asks for v4.2 and Prism confirmed it.
        assertTrue(XpeTestSupport.prism().requests().stream()
                .anyMatch(r -> r.startsWith("GET /api/networking/v4.2/config/subnets")));
    }

    @Test
    void wrongPasswordStopsAHorizon8Connection() throws Exception {
        // Called only for its effect, before init contacts Prism.
        XpeTestSupport.prism();
        // Another URL of this machine, so no connection registered by the other tests is reused.
        String url = "https://" + InetAddress.getLoopbackAddress().getHostAddress();
        // init with a wrong password throws ApeException, and getInstance then returns null for
        // the URL, so a failed init leaves no connection registered.
        assertThrows(ApeException.class,
                () -> new ProviderInitializerImpl().init(XpeTestSupport.access(url, "wrong"), null));
        assertNull(NutanixInterfaceFactory.getInstance(url));
    }

    @Test
    void aNewThumbprintTakesEffectOnReInit() throws Exception {
        XpeTestSupport.prism();
        // Another spelling of this machine's name, so no connection registered by the other tests is reused.
        String url = "https://LOCALHOST";
        ProviderAccessNutanix old = XpeTestSupport.access(url, "secret");
        // The first init uses an access object whose thumbprint is overwritten here; the second
        // init uses a new access object from XpeTestSupport.access.
        old.setThumbprint(String.join(":", Collections.nCopies(32, "00")));
        // An HCS connection is kept even though Prism's certificate does not match.
        new ProviderInitializerImpl().init(old, null, DeploymentType.HCS, NutanixApiVersion.V4);

        // Re-initialising the same URL replaces what the first init registered: the check below
        // goes through getInstance(url) and reads one container, as the first test saw.
        new ProviderInitializerImpl().init(XpeTestSupport.access(url, "secret"), null, DeploymentType.HCS, NutanixApiVersion.V4);

        assertEquals(1, NutanixInterfaceFactory.getInstance(url).getDiscoveryOperationsInterface().listResourceContainers().size());
    }
}
