package com.solbevo.vdi.vlsi.binding.vdi.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version16;
import com.solbevo.vdi.vlsi.binding.vdi.version.version19;
import com.solbevo.vdi.vlsi.binding.vdi.version.version4;
import com.solbevo.vdi.vlsi.binding.vdi.version.version7;
import com.solbevo.vdi.vlsi.binding.vdi.version.version8;
import com.solbevo.vdi.vlsi.binding.vdi.version.version9;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The inventory object giving access to the objects for configuring and
 * registering backend components.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.Infrastructure")
@managed
@versionClass(version1.class)
@wsdlName("Infrastructure")
public interface Infrastructure
   extends ManagedObject {
   /**
    * Reference to the License object.
    */
   @readonly
   @name("license")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.License")
   void getLicense(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.License")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the Syslog object.
    */
   @readonly
   @name("syslog")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog")
   void getSyslog(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the VirtualCenter object.
    */
   @readonly
   @name("virtualCenter")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter")
   void getVirtualCenter(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the ConnectionServer object.
    */
   @readonly
   @name("connectionServer")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer")
   void getConnectionServer(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the SecurityServer object.
    */
   @readonly
   @name("securityServer")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer")
   @Deprecated
   void getSecurityServer(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the CEIP object.
    */
   @readonly
   @name("ceip")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP")
   void getCeip(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the NetworkProxyConfiguration object.
    */
   @readonly
   @name("networkProxyConfiguration")
   @privilege("System.Anonymous")
   @versionClass(version8.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration")
   void getNetworkProxyConfiguration(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the GlobalSettings object.
    */
   @readonly
   @name("globalSettings")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings")
   void getGlobalSettings(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the EventDatabase object.
    */
   @readonly
   @name("eventDatabase")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase")
   void getEventDatabase(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the RADIUSAuthenticator object.
    */
   @readonly
   @name("radiusAuthenticator")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator")
   void getRadiusAuthenticator(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the SAMLAuthenticator object.
    */
   @readonly
   @name("samlAuthenticator")
   @privilege("System.Anonymous")
   @versionClass(version1.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
   void getSamlAuthenticator(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the GSSAPIAuthenticator object.
    */
   @readonly
   @name("gssAPIAuthenticator")
   @privilege("System.Anonymous")
   @versionClass(version19.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator")
   void getGssAPIAuthenticator(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the URLRedirection object.
    */
   @readonly
   @name("urlRedirection")
   @privilege("System.Anonymous")
   @versionClass(version4.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.URLRedirection")
   void getUrlRedirection(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.URLRedirection")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the certificate SSO connector object.
    */
   @readonly
   @name("certificateSSOConnector")
   @privilege("System.Anonymous")
   @versionClass(version4.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
   void getCertificateSSOConnector(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the certificate SSO enrollment server object.
    */
   @readonly
   @name("certificateSSOEnrollmentServer")
   @privilege("System.Anonymous")
   @versionClass(version4.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
   void getCertificateSSOEnrollmentServer(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the DiagOperation object.
    */
   @readonly
   @name("diagOperation")
   @privilege("System.Anonymous")
   @versionClass(version7.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.DiagOperation")
   void getDiagOperation(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.DiagOperation")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the JwtToken object.
    */
   @readonly
   @name("jwtToken")
   @privilege("System.Anonymous")
   @versionClass(version9.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.JwtToken")
   void getJwtToken(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.JwtToken")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the Gateway object.
    */
   @readonly
   @name("gatewayServer")
   @privilege("System.Anonymous")
   @versionClass(version12.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Gateway")
   void getGatewayServer(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Gateway")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the RCX object.
    */
   @readonly
   @name("rcx")
   @privilege("System.Anonymous")
   @versionClass(version16.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX")
   void getRcx(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX")
      Future<ManagedObjectReference> _returnval
   );
   /**
    * Reference to the AuditEvent object.
    */
   @readonly
   @name("auditEvent")
   @privilege("System.Anonymous")
   @versionClass(version19.class)
   @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent")
   void getAuditEvent(
      @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent")
      Future<ManagedObjectReference> _returnval
   );
}
