/*
 * Checks the global access group id: its main output, the round trip from a folder DN through the
 * API id string and back, and the root folder rules. The directory partitions come from a system
 * property set before any test runs, and expected DNs are built from ROOT_DN rather than written
 * out.
 */
package com.solbevo.vdi.vlsi.server.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GlobalAccessGroupIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.fault.EntityNotFound;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GlobalAccessGroupIdXTest {

   private static final String GLOBAL = "dc=vdiglobal,dc=example,dc=int";

   @BeforeAll
   static void partitions() {
      // LdapPartitionUtil takes the partitions from this property instead of asking the broker.
      System.setProperty("ldap-dn", "dc=vdi,dc=example,dc=int|" + GLOBAL);
   }

   @Test
   void mainPrintsTheIdWithoutTheFolderSuffix() {
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Output is captured as UTF-8 and restored in finally, so a throwing main does not leave the
      // console redirected.
      System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
      try {
         GlobalAccessGroupIdX.main(new String[0]);
      } finally {
         System.setOut(out);
      }
      assertEquals("GlobalAccessGroup/NDMxNTY5YTMtZmU5My00ZTIyLWFlOGQtNTY3NDZhMmU4ODJj/T1U9dGVzdDU1NQ",
            buf.toString(StandardCharsets.UTF_8).trim());
   }

   @Test
   void folderIdRoundTripsThroughTheApiId() {
      // ROOT_DN is fixed when the class loads, from whatever partition the JVM had then.
      String dn = "OU=Sales," + GlobalAccessGroupIdX.ROOT_DN;
      GlobalAccessGroupIdX id = new GlobalAccessGroupIdX(dn);
      // Parsing the first id's string must give back the same DN, the same names and an equal id.
      GlobalAccessGroupIdX parsed = new GlobalAccessGroupIdX(new GlobalAccessGroupIdImpl(id.getId()));

      assertEquals(dn, parsed.getInternalId());
      assertEquals("Sales", parsed.getName());
      assertEquals("sales", parsed.getAdamFolderId());
      assertEquals(id, parsed);
      // An id of another entity type is refused as not found.
      assertThrows(EntityNotFound.class, () -> new GlobalAccessGroupIdX(new GlobalAccessGroupIdImpl("AccessGroup/x")));
   }

   @Test
   void rootFolderRules() {
      // The root DN in upper case still maps to Root, so the match ignores case.
      assertEquals("Root", GlobalAccessGroupIdX.toInternalId(GlobalAccessGroupIdX.ROOT_DN.toUpperCase()));
      assertEquals("OU=sales," + GlobalAccessGroupIdX.ROOT_DN, GlobalAccessGroupIdX.getDnFromAdamFolderId("sales"));
      // A folder id of / names the root folder itself.
      assertEquals(GlobalAccessGroupIdX.ROOT_DN, GlobalAccessGroupIdX.getDnFromAdamFolderId("/"));
      // A DN with the extra OU=Other level is refused.
      assertThrows(IllegalArgumentException.class, () -> GlobalAccessGroupIdX.toInternalId("OU=Sales,OU=Other," + GLOBAL));

      // A null internal id gives the root folder.
      GlobalAccessGroupIdX root = new GlobalAccessGroupIdX((String) null);
      assertTrue(root.isRoot());
      assertEquals("/", root.getAdamFolderId());
   }
}
