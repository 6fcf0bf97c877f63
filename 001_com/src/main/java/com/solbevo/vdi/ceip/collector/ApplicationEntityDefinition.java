/*
 * Declares attribute definitions for published application entries. Each pairs a record field name
 * with an LDAP attribute, a transform and a default, or with a transform over another definition.
 * Disabled defaults to false, and the string attributes default to null.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.FilePathFileNameTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.dal.transform.StringUppercaseTransform;

public class ApplicationEntityDefinition
{

   private ApplicationEntityDefinition()
   {
   }

   public static final AttrDefn<Boolean> DISABLED = new AttrDefn<>("AppDisabled",
            "pae-Disabled", LDAPAttrTransform.BOOLEAN, false);

   public static final AttrDefn<String> VERSION = new AttrDefn<>("AppVersion",
            "pae-Version", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> PUBLISHER = new AttrDefn<>("AppPublisher",
            "pae-Publisher", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> EXECUTABLE_PATH = new AttrDefn<>("AppExecutablePath",
            "pae-ApplicationExecutablePath", LDAPAttrTransform.STRING, null);

   /**
    * Built from EXECUTABLE_PATH, which must stay declared above: static fields initialise in
    * textual order, so a later declaration would still be null here.
    */
   public static final AttrDefn<String> EXECUTABLE_FILENAME = new AttrDefn<>("AppExecutableFileName",
            new FilePathFileNameTransform(EXECUTABLE_PATH));

   public static final AttrDefn<String> LAUNCH_FOLDER = new AttrDefn<>("AppLaunchFolder",
            "pae-ApplicationLaunchFolder", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> PARAMS = new AttrDefn<>("AppParams",
            "pae-Params", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> FARM_DN = new AttrDefn<>("$farmDN",
            new LDAPAttrDefn<>("pae-Servers", LDAPAttrTransform.DN, null));

   /**
    * Chained from FARM_DN together with the farm object store factory; FARM_ID_UCASE in turn
    * builds on this one.
    */
   public static final AttrDefn<String> FARM_ID = new AttrDefn<>("AppFarmId",
            new ObjectIdTransform(FARM_DN, LocalLDAPObjectStoreFactories.FARM));

   /**
    * Its field name "AppFarmID" differs from FARM_ID's "AppFarmId" only in the case of the final
    * letter.
    */
   public static final AttrDefn<String> FARM_ID_UCASE = new AttrDefn<>("AppFarmID",
            new StringUppercaseTransform(FARM_ID));
}
