package com.solbevo.vdi.broker.radius;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * One RADIUS authenticator as stored in the directory (object class pae-RADIUSAuthenticator): the
 * labels shown on the login page and its primary and, optionally, secondary server.
 */
public class RadiusConfig {
   private String rdn;
   private String label;
   private String subType;
   private final List<RadiusServerConfig> servers = new ArrayList<RadiusServerConfig>();

   private RadiusConfig() {
   }

   /**
    * Builds the authenticator from its entry's attributes. A server whose host name is not set is
    * left out, so an authenticator may have no servers at all.
    */
   public static RadiusConfig fromAttributes(Attributes attrs) throws NamingException {
      RadiusConfig config = new RadiusConfig();
      String dn = getString(attrs, "distinguishedName");
      String cn = getString(attrs, "cn");
      config.rdn = dn != null ? dn : (cn != null ? "cn=" + cn : "");
      config.label = getString(attrs, "pae-RADIUSLabel");
      config.subType = getString(attrs, "pae-RADIUSSubType");
      for (ServerType type : ServerType.values()) {
         RadiusServerConfig server = RadiusServerConfig.createFromAttributes(attrs, type);
         if (server != null) {
            config.servers.add(server);
         }
      }
      return config;
   }

   private static String getString(Attributes attrs, String name) throws NamingException {
      Attribute attr = attrs.get(name);
      return attr == null || attr.get() == null ? null : attr.get().toString();
   }

   /** The authenticator's entry name, which directory change notifications are matched against. */
   public String getRdn() {
      return rdn;
   }

   public String getLabel() {
      return label;
   }

   public String getSubType() {
      return subType;
   }

   /** The user name field's label: the authenticator's label followed by "user name". */
   public String getUsernameLabel() {
      return label == null || label.isEmpty() ? null : label + " user name";
   }

   /** The passcode field's label: the authenticator's label followed by "passcode". */
   public String getPasscodeLabel() {
      return label == null || label.isEmpty() ? null : label + " passcode";
   }

   public List<RadiusServerConfig> getServers() {
      return servers;
   }

   /** @return the server of that type, or null when none is configured */
   public RadiusServerConfig getServer(ServerType type) {
      for (RadiusServerConfig server : servers) {
         if (server.getServerType() == type) {
            return server;
         }
      }
      return null;
   }
}
