package com.solbevo.vdi.vlsi.cname.vdi.infrastructure;

/**
 * The dotted member names of the GlobalSettings data objects, so callers name a stored member
 * without spelling the path: new GlobalSettingsInfoCName().generalData.viewAPISessionTimeoutMinutes
 * .cname() is "generalData.viewAPISessionTimeoutMinutes".
 */
public class GlobalSettingsCName {

   /**
    * One member name under a prefix.
    */
   public static class MemberCName {
      private final String cname;

      MemberCName(String prefix, String name) {
         this.cname = prefix + name;
      }

      public String cname() {
         return cname;
      }
   }

   /**
    * The names under GlobalSettingsInfo.generalData.
    */
   public static class GeneralDataCName {
      public final MemberCName viewAPISessionTimeoutMinutes;
      public final MemberCName consoleSessionTimeoutMinutes;

      GeneralDataCName(String prefix) {
         viewAPISessionTimeoutMinutes = new MemberCName(prefix, "viewAPISessionTimeoutMinutes");
         consoleSessionTimeoutMinutes = new MemberCName(prefix, "consoleSessionTimeoutMinutes");
      }
   }

   /**
    * The names of GlobalSettingsInfo, from its root.
    */
   public static class GlobalSettingsInfoCName {
      public final GeneralDataCName generalData = new GeneralDataCName("generalData.");
   }
}
