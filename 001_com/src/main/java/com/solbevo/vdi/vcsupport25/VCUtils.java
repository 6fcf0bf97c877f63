package com.solbevo.vdi.vcsupport25;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.message.Message;

/**
 * Helpers for talking to a virtual center: version comparison, VM hardware versions, guest OS
 * checks, and the request settings of a web service client.
 */
public final class VCUtils {

   private VCUtils() {
   }

   /**
    * Compares dotted versions number by number; missing numbers count as 0 and a part that is no
    * number compares by its leading digits ("6.7.0a" as 6.7.0).
    *
    * @return -1, 0 or 1 as v1 is lower, equal or higher than v2
    */
   public static int compareVersions(String v1, String v2) {
      int[] a = toVersionParts(v1);
      int[] b = toVersionParts(v2);
      for (int i = 0; i < Math.max(a.length, b.length); i++) {
         int x = i < a.length ? a[i] : 0;
         int y = i < b.length ? b[i] : 0;
         if (x != y) {
            return x < y ? -1 : 1;
         }
      }
      return 0;
   }

   private static int[] toVersionParts(String version) {
      if (version == null || version.trim().isEmpty()) {
         return new int[0];
      }
      String[] parts = version.trim().split("\\.");
      int[] result = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
         result[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
      }
      return result;
   }

   /**
    * @return the number of a hardware version such as "vmx-13"; 0 when there is none
    */
   public static int getVmVersionInt(String vmVersion) {
      if (vmVersion == null) {
         return 0;
      }
      String digits = vmVersion.replaceAll("\\D", "");
      return digits.isEmpty() ? 0 : Integer.parseInt(digits);
   }

   /**
    * @return true for the guest ids of Windows 8 and later desktops and of Windows Server 2012 and
    *         later, e.g. "windows8_64Guest", "windows9Guest", "windows2019srv_64Guest"
    */
   public static boolean isGuestOSWin8(String guestId) {
      if (guestId == null) {
         return false;
      }
      String id = guestId.toLowerCase();
      return id.startsWith("windows8") || id.startsWith("windows9") || id.startsWith("windows11")
            || id.startsWith("windows2019") || id.startsWith("windows2022") || id.startsWith("windows8srv")
            || id.startsWith("windows9srv");
   }

   /**
    * Windows 8 guests give back unused space from ESXi 5.1 on.
    */
   public static boolean hostSupportsWin8SpaceReclamation(String hostVersion) {
      return compareVersions(hostVersion, "5.1") >= 0;
   }

   /**
    * @return the set's numbers in ascending order
    */
   public static int[] toIntArray(Set<Integer> values) {
      return values.stream().mapToInt(Integer::intValue).sorted().toArray();
   }

   /**
    * Points a web service client at the service URL and keeps its session between calls.
    *
    * @param sessionCookie a session cookie to send with every request, or null
    * @param timeoutMs a receive timeout in milliseconds, or null for the default
    */
   public static void setVimRequestAttributes(Client client, String url, String sessionCookie, Integer timeoutMs) {
      Map<String, Object> ctx = client.getRequestContext();
      ctx.put(Message.ENDPOINT_ADDRESS, url);
      ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
      ctx.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
      if (sessionCookie != null) {
         Map<String, List<String>> headers = Collections.singletonMap("Cookie", Collections.singletonList(sessionCookie));
         ctx.put(Message.PROTOCOL_HEADERS, headers);
      }
      if (timeoutMs != null) {
         ctx.put("javax.xml.ws.client.receiveTimeout", timeoutMs);
      }
   }
}
