package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vim25hic.ArrayOfVirtualDevice;
import com.solbevo.vim25hic.DisabledMethodRequest;
import com.solbevo.vim25hic.FileFaultFaultMsg;
import com.solbevo.vim25hic.InternalVimPortType;
import com.solbevo.vim25hic.InvalidPropertyFaultMsg;
import com.solbevo.vim25hic.InvalidDatastoreFaultMsg;
import com.solbevo.vim25hic.LocalizedMethodFault;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;
import com.solbevo.vim25hic.ServiceContent;
import com.solbevo.vim25hic.TaskInfo;
import com.solbevo.vim25hic.TaskInfoState;
import com.solbevo.vim25hic.VirtualDevice;
import com.solbevo.vim25hic.VirtualEthernetCard;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

/**
 * The session with one virtual center, kept per VC DN: the port to its web service, the service
 * content read at login, and the calls the desktop controller makes on it. Listeners registered
 * here hear whenever a virtual center is found up or down.
 */
public class ServiceConnection25 {

   private static final Logger log = Logger.getLogger(ServiceConnection25.class);

   /**
    * Makes the port for a service URL. The default builds a web service client for the URL.
    */
   public interface VimPortFactory {
      InternalVimPortType create(String url) throws Exception;
   }

   private static volatile VimPortFactory portFactory = ServiceConnection25::createClientPort;

   private static final Map<String, ServiceConnection25> instances = new HashMap<>();
   private static final List<ServiceStatusListener> statusListeners = new CopyOnWriteArrayList<>();

   /** Task states are polled this often while waiting. */
   private static final long TASK_POLL_MS = 500L;

   // Managers that the service content of this binding does not name; their references are fixed.
   private static final ManagedObjectReference VIRTUAL_DISK_MANAGER = mor("VirtualDiskManager", "VirtualDiskManager");
   private static final ManagedObjectReference AUTHORIZATION_MANAGER = mor("AuthorizationManager", "AuthorizationManager");
   private static final ManagedObjectReference CRYPTO_MANAGER = mor("CryptoManagerKmip", "CryptoManager");

   private final String dn;
   private String username;
   private String password;
   private String url;
   private InternalVimPortType vimPort;
   private ServiceContent serviceContent;

   private ServiceConnection25(String dn, String username, String password, String url) {
      this.dn = dn;
      this.username = username;
      this.password = password;
      this.url = url;
   }

   /**
    * Sets how ports are made, e.g. to point every connection at a stand-in service.
    */
   public static void setVimPortFactory(VimPortFactory factory) {
      portFactory = factory == null ? ServiceConnection25::createClientPort : factory;
   }

   private static InternalVimPortType createClientPort(String url) {
      JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
      factory.setServiceClass(InternalVimPortType.class);
      InternalVimPortType port = (InternalVimPortType) factory.create();
      Client client = ClientProxy.getClient(port);
      VCUtils.setVimRequestAttributes(client, url, null, null);
      return port;
   }

   /**
    * @return the connection for the VC DN, connected now if there was none; null when it cannot
    *         connect (the reason is logged)
    */
   public static ServiceConnection25 createInstance(String dn, String username, String password, String url) {
      try {
         return createInstanceOrFail(dn, username, password, url);
      } catch (VmException25 e) {
         log.warn("Unable to connect to VC " + url + ": " + e.getMessage());
         log.debug("Connection failure", e);
         return null;
      }
   }

   /**
    * @return the connection for the VC DN, connected now if there was none
    * @throws VmException25 when the connection or login fails
    */
   public static ServiceConnection25 createInstanceOrFail(String dn, String username, String password, String url)
         throws VmException25 {
      synchronized (instances) {
         ServiceConnection25 conn = instances.get(dn);
         if (conn == null) {
            conn = new ServiceConnection25(dn, username, password, url);
            conn.connect();
            instances.put(dn, conn);
         }
         return conn;
      }
   }

   /**
    * Logs out and forgets the connection for the VC DN.
    */
   public static void exitInstance(String dn) {
      ServiceConnection25 conn;
      synchronized (instances) {
         conn = instances.remove(dn);
      }
      if (conn != null) {
         conn.disconnect();
      }
   }

   public static void registerStatusListener(ServiceStatusListener listener) {
      statusListeners.add(listener);
   }

   public static void removeStatusListener(ServiceStatusListener listener) {
      statusListeners.remove(listener);
   }

   private void notifyStatus(ServiceStatusListener.Status status, String description) {
      for (ServiceStatusListener listener : statusListeners) {
         listener.setStatus(url, status, description, this);
      }
   }

   private synchronized void connect() throws VmException25 {
      try {
         vimPort = portFactory.create(url);
         serviceContent = vimPort.retrieveServiceContent(mor("ServiceInstance", "ServiceInstance"));
         String plain = SecurityManagerUtil.isTagged(password) ? SecurityManagerUtil.decryptAsText(password) : password;
         vimPort.login(serviceContent.getSessionManager(), username, plain, null);
         log.info("Connected to VC " + url + " (" + getProductVersion() + ")");
         notifyStatus(ServiceStatusListener.Status.STATUS_UP, "connected");
      } catch (Exception e) {
         notifyStatus(ServiceStatusListener.Status.STATUS_DOWN, e.getMessage());
         throw VmException25.fromFault("Connecting to VC " + url + ": ", e, null);
      }
   }

   private synchronized void disconnect() {
      try {
         if (vimPort != null && serviceContent != null) {
            vimPort.logout(serviceContent.getSessionManager());
         }
      } catch (Exception e) {
         log.debug("Logout from " + url + " failed: " + e.getMessage());
      }
      vimPort = null;
      serviceContent = null;
   }

   /**
    * Takes new credentials or URL for the VC; when any differs, logs in again with them.
    *
    * @return true when the details changed
    */
   public synchronized boolean updateDetails(String username, String password, String url) throws VmException25 {
      boolean changed = !equal(this.username, username) || !equal(this.password, password) || !equal(this.url, url);
      if (changed) {
         disconnect();
         this.username = username;
         this.password = password;
         this.url = url;
         connect();
      }
      return changed;
   }

   private static boolean equal(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   public String getDn() {
      return dn;
   }

   public String getUrl() {
      return url;
   }

   public synchronized InternalVimPortType getVimPort() {
      return vimPort;
   }

   public synchronized ServiceContent getServiceContent() {
      return serviceContent;
   }

   public String getProductVersion() {
      return getServiceContent().getAbout().getVersion();
   }

   /** Content based read cache came with 5.0. */
   public boolean supportsCBRC() {
      return VCUtils.compareVersions(getProductVersion(), "5.0") >= 0;
   }

   /** vSAN came with 5.5. */
   public boolean supportsVSAN() {
      return VCUtils.compareVersions(getProductVersion(), "5.5") >= 0;
   }

   /** vSAN deduplication came with 6.2. */
   public boolean supportsVSANDedup() {
      return VCUtils.compareVersions(getProductVersion(), "6.2") >= 0;
   }

   /**
    * @return true when the VC has a key management server for encryption (its crypto manager lists
    *         one); false when it has none or cannot say
    * @throws InvalidPropertyFaultMsg when the VC's crypto manager has no list of servers
    */
   public boolean IsKMSServerAvailable() throws InvalidPropertyFaultMsg {
      PropertySpec propSpec = new PropertySpec();
      propSpec.setType(CRYPTO_MANAGER.getType());
      propSpec.getPathSet().add("kmipServers");
      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(CRYPTO_MANAGER);
      objSpec.setSkip(false);
      PropertyFilterSpec filter = new PropertyFilterSpec();
      filter.getPropSet().add(propSpec);
      filter.getObjectSet().add(objSpec);
      try {
         List<ObjectContent> contents = getVimPort().retrieveProperties(getServiceContent().getPropertyCollector(),
               Collections.singletonList(filter));
         for (ObjectContent content : contents == null ? Collections.<ObjectContent>emptyList() : contents) {
            for (com.solbevo.vim25hic.DynamicProperty prop : content.getPropSet()) {
               Object servers = prop.getVal();
               if (servers instanceof List) {
                  return !((List<?>) servers).isEmpty();
               }
            }
         }
         return false;
      } catch (InvalidPropertyFaultMsg e) {
         throw e;
      } catch (Exception e) {
         log.debug("Unable to list key management servers: " + e.getMessage());
         return false;
      }
   }

   /**
    * @return the object at the inventory path, e.g. "/dc/vm/folder/vm1"; null when none is there
    */
   public ManagedObjectReference findManagedObject(String inventoryPath) throws VmException25 {
      try {
         return getVimPort().findByInventoryPath(getServiceContent().getSearchIndex(), inventoryPath);
      } catch (Exception e) {
         throw VmException25.fromFault("Finding " + inventoryPath + ": ", e, null);
      }
   }

   /**
    * @return the property's value, null when the object lacks it
    */
   public Object getProperty(ManagedObjectReference mor, String propertyName)
         throws VmException25, InvalidPropertyFaultMsg {
      return retrieve(mor, new String[] { propertyName })[0];
   }

   /**
    * Like getProperty, with a property the object lacks reported as VmException25.
    */
   Object getPropertyValue(ManagedObjectReference mor, String propertyName) throws VmException25 {
      return getProperties(mor, new String[] { propertyName })[0];
   }

   /**
    * @return the properties' values in the order asked; null for each one the object lacks
    */
   public Object[] getProperties(ManagedObjectReference mor, String[] propertyNames) throws VmException25 {
      try {
         return retrieve(mor, propertyNames);
      } catch (InvalidPropertyFaultMsg e) {
         throw VmException25.fromFault("Reading properties of " + mor.getValue() + ": ", e, null);
      }
   }

   /**
    * @throws InvalidPropertyFaultMsg when the object has no such property
    */
   private Object[] retrieve(ManagedObjectReference mor, String[] propertyNames)
         throws VmException25, InvalidPropertyFaultMsg {
      PropertySpec propSpec = new PropertySpec();
      propSpec.setType(mor.getType());
      propSpec.getPathSet().addAll(Arrays.asList(propertyNames));
      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(mor);
      objSpec.setSkip(false);
      PropertyFilterSpec filter = new PropertyFilterSpec();
      filter.getPropSet().add(propSpec);
      filter.getObjectSet().add(objSpec);
      Object[] values = new Object[propertyNames.length];
      List<ObjectContent> contents;
      try {
         contents = getVimPort().retrieveProperties(getServiceContent().getPropertyCollector(),
               Collections.singletonList(filter));
      } catch (InvalidPropertyFaultMsg e) {
         throw e;
      } catch (Exception e) {
         throw VmException25.fromFault("Reading properties of " + mor.getValue() + ": ", e, null);
      }
      if (contents != null) {
         for (ObjectContent content : contents) {
            if (content.getPropSet() == null) {
               continue;
            }
            for (com.solbevo.vim25hic.DynamicProperty prop : content.getPropSet()) {
               for (int i = 0; i < propertyNames.length; i++) {
                  if (propertyNames[i].equals(prop.getName())) {
                     values[i] = prop.getVal();
                  }
               }
            }
         }
      }
      return values;
   }

   public ManagedObjectReference destroy_Task(ManagedObjectReference mor) throws VmException25 {
      try {
         return getVimPort().destroyTask(mor);
      } catch (Exception e) {
         throw VmException25.fromFault("Destroying " + mor.getValue() + ": ", e, null);
      }
   }

   public ManagedObjectReference reconfigVM_Task(ManagedObjectReference vm, VirtualMachineConfigSpec spec)
         throws VmException25 {
      try {
         return getVimPort().reconfigVMTask(vm, spec);
      } catch (Exception e) {
         throw VmException25.fromFault("Reconfiguring " + vm.getValue() + ": ", e, null);
      }
   }

   /**
    * Starts deleting the disk file at the datastore path, e.g. "[ds1] dir/disk.vmdk".
    */
   public ManagedObjectReference deleteVirtualDisk_Task(String diskPath, ManagedObjectReference datacenter)
         throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
      return getVimPort().deleteVirtualDiskTask(VIRTUAL_DISK_MANAGER, diskPath, datacenter);
   }

   /**
    * Makes the VC re-read the datastore's free space.
    */
   public void refreshDatastore(ManagedObjectReference datastore) throws VmException25 {
      try {
         getVimPort().refreshDatastore(datastore);
      } catch (Exception e) {
         throw VmException25.fromFault("Refreshing datastore " + datastore.getValue() + ": ", e, null);
      }
   }

   /**
    * Makes the VC re-read how much storage the VM takes.
    */
   public void refreshVMStorageInfo(ManagedObjectReference vm) throws VmException25 {
      try {
         getVimPort().refreshStorageInfo(vm);
      } catch (Exception e) {
         throw VmException25.fromFault("Refreshing storage of " + vm.getValue() + ": ", e, null);
      }
   }

   /**
    * Disables the methods on the entities for everybody but the given source.
    */
   public void disableMethods(ManagedObjectReference[] entities, DisabledMethodRequest[] methods, String sourceId)
         throws VmException25 {
      try {
         getVimPort().disableMethods(AUTHORIZATION_MANAGER, Arrays.asList(entities), Arrays.asList(methods),
               sourceId, false);
      } catch (Exception e) {
         throw VmException25.fromFault("Disabling methods: ", e, null);
      }
   }

   /**
    * Enables again methods that the source disabled on the entities.
    */
   public void enableMethods(ManagedObjectReference[] entities, String[] methods, String sourceId)
         throws VmException25 {
      try {
         getVimPort().enableMethods(AUTHORIZATION_MANAGER, Arrays.asList(entities), Arrays.asList(methods), sourceId);
      } catch (Exception e) {
         throw VmException25.fromFault("Enabling methods: ", e, null);
      }
   }

   /**
    * Waits until the task ends.
    *
    * @return the task's result, null for tasks without one
    * @throws VmException25 carrying the task's fault when it failed
    */
   public Object waitForTask(ManagedObjectReference task) throws VmException25 {
      while (true) {
         TaskInfo info = (TaskInfo) getPropertyValue(task, "info");
         if (info == null) {
            throw new VmException25("Task " + task.getValue() + " not found");
         }
         if (info.getState() == TaskInfoState.SUCCESS) {
            return info.getResult();
         }
         if (info.getState() == TaskInfoState.ERROR) {
            LocalizedMethodFault fault = info.getError();
            throw VmException25.fromFault("Task " + task.getValue() + " failed: ", fault);
         }
         try {
            Thread.sleep(TASK_POLL_MS);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VmException25("Interrupted waiting for task " + task.getValue());
         }
      }
   }

   /**
    * @return the MAC addresses of the VM's network cards
    */
   public Set<String> fetchVmMacAddresses(String vmMoid) throws VmException25 {
      Set<String> macs = new LinkedHashSet<>();
      for (VirtualEthernetCard nic : getObjectNetworks(vmMoid, "VirtualMachine")) {
         if (nic.getMacAddress() != null) {
            macs.add(nic.getMacAddress());
         }
      }
      return macs;
   }

   /**
    * @return the network cards of a VM or a snapshot (type "VirtualMachineSnapshot")
    */
   public List<VirtualEthernetCard> getObjectNetworks(String moid, String type) throws VmException25 {
      List<VirtualEthernetCard> nics = new ArrayList<>();
      Object devices = getPropertyValue(mor(type, moid), "config.hardware.device");
      if (devices instanceof ArrayOfVirtualDevice) {
         for (VirtualDevice device : ((ArrayOfVirtualDevice) devices).getVirtualDevice()) {
            if (device instanceof VirtualEthernetCard) {
               nics.add((VirtualEthernetCard) device);
            }
         }
      }
      return nics;
   }

   /**
    * @return the vGPU profile the snapshot's VM was configured with, null when none
    */
   public String getVGpuProfileForSnapshot(String snapshotMoid) {
      Object option;
      try {
         option = getPropertyValue(mor("VirtualMachineSnapshot", snapshotMoid),
               "config.extraConfig[\"pciPassthru0.vgpu\"]");
      } catch (VmException25 e) {
         log.warn("Unable to read the vGPU profile of snapshot " + snapshotMoid + ": " + e.getMessage());
         return null;
      }
      if (option instanceof OptionValue) {
         Object value = ((OptionValue) option).getValue();
         return value == null ? null : value.toString();
      }
      return null;
   }

   static ManagedObjectReference mor(String type, String value) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      return ref;
   }

   /**
    * Logs in again with the connection's credentials, e.g. after the VC ended the session.
    */
   public synchronized void login() throws VmException25 {
      disconnect();
      connect();
   }

   public ManagedObjectReference getRootFolder() {
      return getServiceContent().getRootFolder();
   }

   /**
    * @return the properties the filters ask for
    */
   public ObjectContent[] retrieveProperties(PropertyFilterSpec[] filters) throws VmException25 {
      try {
         List<ObjectContent> contents = getVimPort().retrieveProperties(getServiceContent().getPropertyCollector(),
               Arrays.asList(filters));
         return contents == null ? new ObjectContent[0] : contents.toArray(new ObjectContent[0]);
      } catch (Exception e) {
         throw VmException25.fromFault("Reading properties: ", e, null);
      }
   }
}
