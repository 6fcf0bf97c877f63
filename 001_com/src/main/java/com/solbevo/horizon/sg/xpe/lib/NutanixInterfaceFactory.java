/*
 * Holds one set of Nutanix service objects and builds operation objects from them. It also keeps a
 * static, process-wide registry of factories by name. Callers fill the fields through init,
 * register a factory with addInstance and later fetch it with getInstance. Each get...Interface
 * call builds a fresh operations object, but all of them share this factory's single
 * FutureManager, so tasks started through any of them go into the same future map. Template, VM,
 * UAG and image operations register the caller's TaskInfo consumer; discovery operations take
 * none.
 */
package com.solbevo.horizon.sg.xpe.lib;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.DiscoveryOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ImageOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.TemplateOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.UAGOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.VMOperationsImpl;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV2;
import com.solbevo.horizon.sg.xpe.lib.service.ApeServiceImplV4;
import com.solbevo.horizon.sg.xpe.lib.service.category.NutanixCategoryService;
import com.solbevo.horizon.sg.xpe.lib.service.image.NutanixImageService;
import com.solbevo.horizon.sg.xpe.lib.service.uag.NutanixUAGService;
import com.solbevo.horizon.sg.xpe.lib.service.vm.NutanixVMService;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class NutanixInterfaceFactory {
    ApeServiceImplV2 apeServiceImplV2;
    ApeServiceImplV4 apeServiceImplV4;
    NutanixApiVersion nutanixApiVersion;
    NutanixUAGService uagService;
    NutanixImageService imageService;

    NutanixVMService vmService;

    NutanixCategoryService categoryService;
    ConnectionManager connectionManager;
    /**
     * Created with the factory and never replaced, so every operations object built here tracks
     * its tasks in this one instance.
     */
    FutureManager futureManager = new FutureManager();

    /**
     * Static, so it is shared by all factories in the process; as a ConcurrentHashMap it rejects
     * null names and null factories with a NullPointerException.
     */
    private static final Map<String, NutanixInterfaceFactory> nutanixInterfaceFactoryMap = new ConcurrentHashMap<>();

    /**
     * Returns null when no factory was registered under the name.
     */
    public static NutanixInterfaceFactory getInstance(String name) {
        return nutanixInterfaceFactoryMap.get(name);
    }

    /**
     * Although an instance method, it writes to the static map and may register any factory, not
     * just this one; reusing a name replaces the earlier factory.
     */
    public void addInstance(String name, NutanixInterfaceFactory nutanixInterfaceFactory) {
        nutanixInterfaceFactoryMap.put(name, nutanixInterfaceFactory);
    }

    /**
     * Must run before any get...Interface method, since until then every service field is null and
     * would be handed to the new operations object as null; futureManager is left untouched.
     */
    public void init(ApeServiceImplV2 apeServiceImplV2, ConnectionManager connectionManager, ApeServiceImplV4 apeServiceImplV4,
            NutanixApiVersion nutanixApiVersion, NutanixUAGService uagService, NutanixVMService vmService,
            NutanixCategoryService categoryService, NutanixImageService imageService) {
        this.apeServiceImplV2 = apeServiceImplV2;
        this.uagService = uagService;
        this.vmService = vmService;
        this.categoryService = categoryService;
        this.connectionManager = connectionManager;
        this.apeServiceImplV4 = apeServiceImplV4;
        this.nutanixApiVersion = nutanixApiVersion;
        this.imageService = imageService;
    }

    /**
     * A new object per call, with the consumer registered before it is returned so no completion
     * of its tasks can go unreported.
     */
    public TemplateOperationsImpl getTemplateOperationsInterface(Consumer<TaskInfo> consumer) {
        TemplateOperationsImpl templateOperations = new TemplateOperationsImpl(apeServiceImplV2, futureManager, apeServiceImplV4, nutanixApiVersion);
        templateOperations.registerCallback(consumer);
        return templateOperations;
    }

    public VMOperationsImpl getVMOperationsInterface(Consumer<TaskInfo> consumer) {
        VMOperationsImpl vmOperations = new VMOperationsImpl(apeServiceImplV2, futureManager, apeServiceImplV4, nutanixApiVersion);
        vmOperations.registerCallback(consumer);
        return vmOperations;
    }

    /**
     * Gets the category and VM services but neither the FutureManager nor a callback, unlike the
     * other builders.
     */
    public DiscoveryOperationsImpl getDiscoveryOperationsInterface(){
        DiscoveryOperationsImpl discoveryOperations = new DiscoveryOperationsImpl(apeServiceImplV2, apeServiceImplV4, nutanixApiVersion, categoryService, vmService);
        return discoveryOperations;
    }

    /**
     * Only the UAG service and the shared FutureManager are passed, so no API version choice
     * reaches UAG or image operations.
     */
    public UAGOperationsImpl getUAGOperationsInterface(Consumer<TaskInfo> consumer) {
        UAGOperationsImpl uagOperations = new UAGOperationsImpl(uagService, futureManager);
        uagOperations.registerCallback(consumer);
        return uagOperations;
    }

    public ImageOperationsImpl getImageOperationsInterface(Consumer<TaskInfo> consumer) {
        ImageOperationsImpl imageOperations = new ImageOperationsImpl(imageService, futureManager);
        imageOperations.registerCallback(consumer);
        return imageOperations;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
