package com.solbevo.vdi.adamwrapper.objects;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable value holder. The sizing fields are boxed, so null means the value was never set,
 * which is distinct from 0 or false. associatedDesktopDNs is public and also has accessors.
 */
public class ComputeProfile implements Serializable {
   /**
    * Fixed serialVersionUID. Changing it stops instances serialized under the old value from
    * deserializing.
    */
   private static final long serialVersionUID = 5974145716119159243L;
   private String cn;
   private String dn;
   private String objectGUID;
   private String name;

   /**
    * The number of CPUs to allocate for each VM in the pool.
    */
   private Integer numberOfCpus;

   /**
    * The number of cores per CPU socket.
    */
   private Integer numCoresPerSocket;

   /**
    * Name of the GPU profile.
    */
   private String gpuProfile;

   /**
    * The amount of RAM in GB to allocate for each VM in the pool.
    */
   private Integer ramInGb;

   /**
    * Determines if each VM in the pool will include a vTPM device.
    */
   private Boolean addVtpm;

   /**
    * Associated desktop DN's
    */
   public Set<String> associatedDesktopDNs;

   /**
    * No-arg constructor
    */
   public ComputeProfile() {

   }

   /**
    * Leaves dn, the sizing fields, gpuProfile, addVtpm and associatedDesktopDNs null. dn can only
    * be set afterwards through setDn.
    */
   public ComputeProfile(String cn, String objectGUID, String name) {
      this.cn = cn;
      this.objectGUID = objectGUID;
      this.name = name;
   }

   public String getCn() {
      return cn;
   }

   public void setCn(String cn) {
      this.cn = cn;
   }

   public String getObjectGUID() {
      return objectGUID;
   }

   public void setObjectGUID(String objectGUID) {
      this.objectGUID = objectGUID;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getGpuProfile() {
      return gpuProfile;
   }

   public void setGpuProfile(String gpuProfile) {
      this.gpuProfile = gpuProfile;
   }

   public Integer getRamInGb() {
      return ramInGb;
   }

   public void setRamInGb(Integer ramInGb) {
      this.ramInGb = ramInGb;
   }

   public Boolean getAddVtpm() {
      return addVtpm;
   }

   public void setAddVtpm(Boolean addVtpm) {
      this.addVtpm = addVtpm;
   }

   /**
    * Returns the stored set itself, or null if none was assigned.
    */
   public Set<String> getAssociatedDesktopDNs() {
      return associatedDesktopDNs;
   }

   public void setAssociatedDesktopDNs(Set<String> associatedDesktopDNs) {
      this.associatedDesktopDNs = associatedDesktopDNs;
   }

   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer numCoresPerSocket) {
      this.numCoresPerSocket = numCoresPerSocket;
   }

   public Integer getNumberOfCpus() {
      return numberOfCpus;
   }

   public void setNumberOfCpus(Integer numberOfCpus) {
      this.numberOfCpus = numberOfCpus;
   }

   public String getDn() {
      return dn;
   }
   public void setDn(String dn) {
      this.dn = dn;
   }

}
