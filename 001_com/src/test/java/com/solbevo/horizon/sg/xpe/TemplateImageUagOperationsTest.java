/*
 * Exercises template preparation, image import and UAG deployment through the operation interfaces
 * of a connection from XpeTestSupport.connect(). Each operation gets a new Callbacks object, which
 * is passed to the interface factory method and then used to await the returned task. After that,
 * the test finds the object Prism stored with XpeTestSupport.find, by collection, field and value,
 * and inspects its JSON. The uag and deploy helpers build a gateway spec and run it to SUCCESS for
 * the later tests, which then check type tags and the encoded cloud-init payload.
 */
package com.solbevo.horizon.sg.xpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.model.uag.UagGateway;
import com.solbevo.horizon.sg.xpe.model.uag.UagNetworkConfigNutanix;
import com.solbevo.horizon.sg.xpe.model.uag.UagNetworks;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmConfig;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;
import com.solbevo.horizon.sg.xpe.model.uag.VmPlacementSpec;
import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class TemplateImageUagOperationsTest {

    @Test
    void prepareCreatesThePoolCategory() throws Exception {
        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        TaskInfo prepared = callbacks.await(XpeTestSupport.connect().getTemplateOperationsInterface(callbacks)
                .prepare(XpeTestSupport.template("pool-tpl")));
        assertEquals(TaskInfo.Status.SUCCESS, prepared.getStatus(), prepared.getMessage());
        // prepare leaves a category keyed by the pool id, whose value comes from the template that
        // XpeTestSupport.template builds.
        assertEquals("pool-tpl-name", XpeTestSupport.find("categories", "key", "pool-tpl").get("value").asText());
    }

    @Test
    void imageCreateImportsFromTheUrl() throws Exception {
        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        TaskInfo created = callbacks.await(XpeTestSupport.connect().getImageOperationsInterface(callbacks)
                .create("https://images.example/uag/euc-uag-2412.ova"));
        assertEquals(TaskInfo.Status.SUCCESS, created.getStatus(), created.getMessage());
        // The image is named after the last segment of the URL: ".../uag/euc-uag-2412.ova" gives
        // "euc-uag-2412.ova", while source.url keeps the whole URL.
        ObjectNode image = XpeTestSupport.find("images", "name", "euc-uag-2412.ova");
        assertEquals("https://images.example/uag/euc-uag-2412.ova", image.path("source").path("url").asText());
    }

    @Test
    void uagDeployMakesAPoweredOnVmFromTheImage() throws Exception {
        NutanixInterfaceFactory factory = XpeTestSupport.connect();
        UagVmNutanix uag = new UagVmNutanix();
        UagGateway gateway = new UagGateway();
        gateway.setName("uag-01");
        gateway.setAdminPassword("Adm1n!pass");
        uag.setGateway(gateway);
        uag.setUagImage("https://images.example/uag/uag-deploy.qcow2");
        UagVmConfig config = new UagVmConfig();
        config.setDeploymentOption(UagVmConfig.DeploymentOption.ONENIC);
        config.setIpMode(UagVmConfig.IpMode.DHCPV4);
        uag.setUagConfig(config);
        UagNetworkConfigNutanix internet = new UagNetworkConfigNutanix();
        // The NIC carries the subnet's extId as found in Prism, not its name.
        internet.setMoid(XpeTestSupport.find("subnets", "name", "vm-network").get("extId").asText());
        UagNetworks<UagNetworkConfigNutanix> networks = new UagNetworks<>();
        networks.setInternet(internet);
        uag.setNetworks(networks);
        VmCustomization size = new VmCustomization();
        size.setNumSockets(2);
        size.setMemorySizeMib(4096L);
        uag.setVmCustomization(size);
        VmPlacementSpec placement = new VmPlacementSpec();
        // Placement likewise uses cluster-a's extId.
        placement.setCluster(XpeTestSupport.find("clusters", "name", "cluster-a").get("extId").asText());
        uag.setVmPlacementSpec(placement);
        // The category name becomes the key of a category whose value, checked at the end, is the
        // gateway name.
        uag.setCategoryName("uag-gateways");

        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        TaskInfo deployed = callbacks.await(factory.getUAGOperationsInterface(callbacks).deploy(uag));
        assertEquals(TaskInfo.Status.SUCCESS, deployed.getStatus(), deployed.getMessage());
        ObjectNode vm = XpeTestSupport.find("vms", "name", "uag-01");
        assertEquals("ON", vm.get("powerState").asText());
        // The image imported from uagImage is named by the URL's last segment, and the VM's first
        // disk must reference that image's extId.
        String imageId = XpeTestSupport.find("images", "name", "uag-deploy.qcow2").get("extId").asText();
        assertEquals(imageId, vm.path("disks").get(0).path("backingInfo").path("dataSource").path("reference")
                .path("imageExtId").asText());
        // The UAG disk is sized in whole gigabytes (20 GB).
        assertEquals(20L << 30, vm.path("disks").get(0).path("backingInfo").path("diskSizeBytes").asLong());
        // asText(null) turns a missing path into null, so a VM sent without a cloud-init script
        // fails here.
        assertNotNull(vm.path("guestCustomization").path("config").path("cloudInitScript").path("value").asText(null));
        assertEquals("uag-01", XpeTestSupport.find("categories", "key", "uag-gateways").get("value").asText());
    }

    /** A one-NIC DHCP UAG named {@code name} on cluster-a's vm-network. */
    private static UagVmNutanix uag(String name) throws Exception {
        UagVmNutanix uag = new UagVmNutanix();
        UagGateway gateway = new UagGateway();
        gateway.setName(name);
        gateway.setAdminPassword("Adm1n!pass");
        uag.setGateway(gateway);
        uag.setUagImage("https://images.example/uag/" + name + ".qcow2");
        UagVmConfig config = new UagVmConfig();
        config.setDeploymentOption(UagVmConfig.DeploymentOption.ONENIC);
        config.setIpMode(UagVmConfig.IpMode.DHCPV4);
        uag.setUagConfig(config);
        UagNetworkConfigNutanix internet = new UagNetworkConfigNutanix();
        internet.setMoid(XpeTestSupport.find("subnets", "name", "vm-network").get("extId").asText());
        UagNetworks<UagNetworkConfigNutanix> networks = new UagNetworks<>();
        networks.setInternet(internet);
        uag.setNetworks(networks);
        VmCustomization size = new VmCustomization();
        size.setNumSockets(2);
        size.setMemorySizeMib(4096L);
        uag.setVmCustomization(size);
        VmPlacementSpec placement = new VmPlacementSpec();
        placement.setCluster(XpeTestSupport.find("clusters", "name", "cluster-a").get("extId").asText());
        uag.setVmPlacementSpec(placement);
        uag.setCategoryName("uag-gateways");
        return uag;
    }

    /**
     * Calls XpeTestSupport.connect() and creates a new Callbacks for each deploy, requires the
     * task to end in SUCCESS, and then looks the VM up by the gateway name.
     */
    private static ObjectNode deploy(UagVmNutanix uag) throws Exception {
        XpeTestSupport.Callbacks callbacks = new XpeTestSupport.Callbacks();
        TaskInfo deployed = callbacks.await(XpeTestSupport.connect().getUAGOperationsInterface(callbacks).deploy(uag));
        assertEquals(TaskInfo.Status.SUCCESS, deployed.getStatus(), deployed.getMessage());
        return XpeTestSupport.find("vms", "name", uag.getGateway().getName());
    }

    @Test
    void uagVmIsSentWithItsV4TypeTags() throws Exception {
        ObjectNode vm = deploy(uag("uag-typed"));
        // The $objectType fields must appear on the stored boot config, disk backing and image
        // reference; asText(null) reports a missing one as null.
        assertEquals("vmm.v4.ahv.config.LegacyBoot", vm.path("bootConfig").path("$objectType").asText(null));
        assertEquals("vmm.v4.ahv.config.VmDisk", vm.path("disks").get(0).path("backingInfo").path("$objectType").asText(null));
        assertEquals("vmm.v4.ahv.config.ImageReference", vm.path("disks").get(0).path("backingInfo")
                .path("dataSource").path("reference").path("$objectType").asText(null));
    }

    @Test
    void uagConfigPushWithoutACsrSanLeavesTheSanOut() throws Exception {
        UagVmNutanix uag = uag("uag-push");
        // Config URL, key, thumbprint and CSR subject are set, but no CSR SAN.
        uag.getGateway().setConfigUrl("https://horizon.example/uag/bootstrap");
        uag.getGateway().setConfigKey("otp-123");
        uag.getGateway().setConfigUrlThumbprint("sha1=AB:CD");
        uag.getGateway().setAdminCsrSubject("/CN=uag-push");
        ObjectNode vm = deploy(uag);
        // Two layers of Base64: the cloudInitScript value decodes to a cloud-config, and the text
        // after "content: " decodes to the properties file.
        String cloudConfig = new String(Base64.getDecoder().decode(vm.path("guestCustomization").path("config")
                .path("cloudInitScript").path("value").asText()), StandardCharsets.UTF_8);
        // The offset 9 is the length of "content: "; everything after it is trimmed and decoded,
        // so the content must be the last field of the cloud-config.
        String content = cloudConfig.substring(cloudConfig.indexOf("content: ") + 9).trim();
        String properties = new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
        assertTrue(properties.contains("adminCsrSubject=/CN=uag-push"), properties);
        // A SAN left unset must leave out the adminCsrSAN key entirely, not write it empty.
        assertFalse(properties.contains("adminCsrSAN"), properties);
    }
}
