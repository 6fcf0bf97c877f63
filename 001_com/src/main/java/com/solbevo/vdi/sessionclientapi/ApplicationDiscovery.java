/*
 * Declares lookups of installed applications and their icons for a given user, each either across
 * a set of agent addresses or on one agent. The multi-address list and icon lookups may also throw
 * NoServersAvailableException. Verification returns a VerificationResult for each file path, and
 * its fields stay null until an implementation fills them.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.commonobjects.OtherFileType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ApplicationDiscovery {
   List<InstalledApplication> listApplicationsOnFarm(
      Set<String> agentAddrs, String user, Set<String> ids) throws ApplicationDiscoveryException, NoServersAvailableException;

   /**
    * Unlike the single-agent variant, this takes a getDetails flag, returns one further level of
    * maps, and does not declare NoServersAvailableException.
    */
   Map<String, Map<String, VerificationResult>> verifyApplicationsOnFarm(
      Set<String> agentAddrs, String user, List<String> filesToVerify, boolean getDetails) throws ApplicationDiscoveryException;

   List<InstalledApplication> listApplicationsOnServer(String agentAddr, String user, Set<String> ids) throws ApplicationDiscoveryException;

   Map<String, VerificationResult> verifyApplicationsOnServer(String agentAddr, String user, List<String> filesToVerify) throws ApplicationDiscoveryException;

   List<Icon> getIconsById(Set<String> agentAddrs, String user, List<String> ids) throws ApplicationDiscoveryException, NoServersAvailableException;

   List<Icon> getIconsById(String agentAddr, String user, List<String> ids) throws ApplicationDiscoveryException;

   List<Icon> getIconsForFile(Set<String> agentAddrs, String user, String fileName) throws ApplicationDiscoveryException, NoServersAvailableException;

   List<Icon> getIconsForFile(String agentAddr, String user, String fileName) throws ApplicationDiscoveryException;

   /**
    * Holds the verification outcome for one path. The path is fixed at construction and the other
    * fields start null, so null means not reported rather than false or empty.
    */
   class VerificationResult {
      private String applicationPath;
      private Boolean installed = null;
      private Map<String, String> registeredExtensions = null;
      private List<OtherFileType> otherFileTypes = null;

      public VerificationResult(final String applicationPath) {
         this.applicationPath = applicationPath;
      }

      public String getApplicationPath() {
         return applicationPath;
      }

      /**
       * May return null, so unboxing the result into a boolean without a check throws
       * NullPointerException.
       */
      public Boolean getInstalled() {
         return installed;
      }

      public void setInstalled(final Boolean installed) {
         this.installed = installed;
      }

      public Map<String, String> getRegisteredExtentions() {
         return registeredExtensions;
      }

      public void setRegisteredExtentions(final Map<String, String> registeredExtensions) {
         this.registeredExtensions = registeredExtensions;
      }

      public List<OtherFileType> getOtherFileTypes() {
         return otherFileTypes;
      }

      public void setOtherFileTypes(final List<OtherFileType> otherFileTypes) {
         this.otherFileTypes = otherFileTypes;
      }
   }
}
