/*
 * Thin wrappers over the thumbprint LDAP base class. They fix the RCX attribute name for server
 * thumbprints, read one server's list and write it back, and gather all client thumbprints from
 * the RCXClient properties subtree.
 */
package com.solbevo.vdi.broker.rcx.security;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.ldap.ThumbprintLdapUtilBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Helper methods for managing and retrieving RCX thumbprints from LDAP.
 */
public class RcxThumbprintLdapUtil extends ThumbprintLdapUtilBase {

  private static Logger logger = Logger.getLogger(RcxThumbprintLdapUtil.class.getName());

  /**
   * The name is passed straight through with the RCX server thumbprint attribute.
   */
  public static List getRcxServerThumbprints(String cn) {
    return getServerThumbprints(cn,
        "pae-RCXServerCertificateThumbprints");
  }

  /**
   * Despite the parameter name, RcxCertificateGeneration passes the server name here, the same
   * value it uses for the read.
   */
  public static void updateRcxServerThumbprints(String rdn,
      List newThumbprints) throws NamingException {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(
            "Adding RCX thumbprints to ldap for " + rdn + ":" + Arrays
                .toString(newThumbprints.toArray()));
      }
      updateServerThumbprints(rdn, newThumbprints,
          "pae-RCXServerCertificateThumbprints");
    } catch (Throwable t) {
      logger.debug("Failed to add thumbprints to ldap:" + t.getMessage(), t);
      // The precise rethrow compiles under "throws NamingException" because the try block can
      // throw only that checked type.
      throw t;
    }
  }

  /**
   * Reads entries of class pae-RCXClient under ou=RCXClient,ou=properties, taking each one's
   * pae-SSLTrustAnchor values; RcxClientManager caches the result as its identity map.
   */
  public static Map getAllRcxClientThumbprints() {
    return getAllThumbprints("ou=RCXClient,ou=properties",
        "objectclass=pae-RCXClient",
        "pae-SSLTrustAnchor");
  }

}
