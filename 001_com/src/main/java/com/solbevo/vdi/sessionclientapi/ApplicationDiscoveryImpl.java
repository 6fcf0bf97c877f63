/*
 * Each public method builds a PARAMS element for its command, gets the agents' answers through
 * farmAnswers (many machines) or serverAnswer (one machine), and turns the answer XML into result
 * objects with the package-visible parse methods. Both sending paths look up each machine's pool
 * through poolOf, send through the overridable send method and keep only the answers that are XML
 * elements. The farm forms merge answers from all machines, while the single-server forms use one
 * answer. The singleton has no fields, so calls share no state and need no order.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.commonobjects.OtherFileType;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Asks agents which applications are installed on their machines, whether given applications
 * are, and for the icons of applications, through the agents' XML commands (ListApplications,
 * VerifyApplications, GetIcons, GetIconsForFile). An agent address is the DN of the agent's
 * machine. The farm forms ask all the given machines at once; machines that do not answer within
 * the timeout are left out, and when none answers the farm has no servers available.
 */
public class ApplicationDiscoveryImpl implements ApplicationDiscovery {

   private static final Logger log = Logger.getLogger(ApplicationDiscoveryImpl.class);

   /** Milliseconds an agent has to answer. */
   static final int TIMEOUT_MS = 60000;

   private static final ApplicationDiscoveryImpl instance = new ApplicationDiscoveryImpl();

   private ApplicationDiscoveryImpl() {
   }

   public static ApplicationDiscoveryImpl getInstance() {
      return instance;
   }

   // ------------------------------------------------------------------ applications

   /**
    * @param ids the executable paths of the applications wanted; null or empty for all
    * @return the applications of all machines that answered, each executable path once
    */
   @Override
   public List<InstalledApplication> listApplicationsOnFarm(Set<String> agentAddrs, String user, Set<String> ids)
         throws ApplicationDiscoveryException, NoServersAvailableException {
      // Throws NoServersAvailableException before any parsing when no machine was given or none
      // answered.
      Map<String, Element> answers = farmAnswers(SDMessageManager.LIST_APPLICATIONS, agentAddrs, request(user));
      // Keyed by executable path so that an application installed on several machines is listed
      // once; putIfAbsent keeps the copy from whichever answer comes first in the map's
      // unspecified order. A null path is a valid key here, so all applications without one
      // collapse into a single entry.
      Map<String, InstalledApplication> apps = new LinkedHashMap<>();
      for (Element answer : answers.values()) {
         for (InstalledApplication app : parseApplications(answer, ids)) {
            apps.putIfAbsent(app.getExecutablePath(), app);
         }
      }
      return new ArrayList<>(apps.values());
   }

   @Override
   public List<InstalledApplication> listApplicationsOnServer(String agentAddr, String user, Set<String> ids)
         throws ApplicationDiscoveryException {
      // Unlike the farm form, duplicates within the one answer are kept, because no map is
      // involved.
      return parseApplications(serverAnswer(SDMessageManager.LIST_APPLICATIONS, agentAddr, request(user)), ids);
   }

   /**
    * @param getDetails true to have the file types each application registers in the results
    * @return by machine DN, the result for each path asked
    */
   @Override
   public Map<String, Map<String, VerificationResult>> verifyApplicationsOnFarm(Set<String> agentAddrs, String user,
         List<String> filesToVerify, boolean getDetails) throws ApplicationDiscoveryException {
      Map<String, Element> answers;
      try {
         // This method's signature does not declare NoServersAvailableException, so an empty or
         // unanswered farm surfaces as an ApplicationDiscoveryException with the same message and
         // cause.
         answers = farmAnswers(SDMessageManager.VERIFY_APPLICATIONS, agentAddrs, verifyRequest(user, filesToVerify));
      } catch (NoServersAvailableException e) {
         throw new ApplicationDiscoveryException(e.getMessage(), e);
      }
      Map<String, Map<String, VerificationResult>> results = new HashMap<>();
      for (Map.Entry<String, Element> answer : answers.entrySet()) {
         // Each machine's map holds every asked path, so a path the machine left out still appears
         // with a default result.
         results.put(answer.getKey(), parseVerification(answer.getValue(), filesToVerify, getDetails));
      }
      return results;
   }

   @Override
   public Map<String, VerificationResult> verifyApplicationsOnServer(String agentAddr, String user,
         List<String> filesToVerify) throws ApplicationDiscoveryException {
      // The single-server form always asks for details.
      return parseVerification(serverAnswer(SDMessageManager.VERIFY_APPLICATIONS, agentAddr,
            verifyRequest(user, filesToVerify)), filesToVerify, true);
   }

   // ------------------------------------------------------------------ icons

   @Override
   public List<Icon> getIconsById(Set<String> agentAddrs, String user, List<String> ids)
         throws ApplicationDiscoveryException, NoServersAvailableException {
      // Returns the icons of the first machine whose answer has any, not a merge of all answers.
      return firstIcons(farmAnswers(SDMessageManager.GET_ICONS, agentAddrs, iconsRequest(user, ids)));
   }

   @Override
   public List<Icon> getIconsById(String agentAddr, String user, List<String> ids) throws ApplicationDiscoveryException {
      return parseIcons(serverAnswer(SDMessageManager.GET_ICONS, agentAddr, iconsRequest(user, ids)));
   }

   @Override
   public List<Icon> getIconsForFile(Set<String> agentAddrs, String user, String fileName)
         throws ApplicationDiscoveryException, NoServersAvailableException {
      return firstIcons(farmAnswers(SDMessageManager.GET_ICONS_FOR_FILE, agentAddrs, fileRequest(user, fileName)));
   }

   @Override
   public List<Icon> getIconsForFile(String agentAddr, String user, String fileName) throws ApplicationDiscoveryException {
      return parseIcons(serverAnswer(SDMessageManager.GET_ICONS_FOR_FILE, agentAddr, fileRequest(user, fileName)));
   }

   // ------------------------------------------------------------------ requests

   private static Element request(String user) {
      Element params = DocumentHelper.createElement("PARAMS");
      // A null user leaves out the USER element altogether rather than sending it empty.
      if (user != null) {
         params.addElement("USER").setText(user);
      }
      return params;
   }

   private static Element verifyRequest(String user, List<String> files) {
      Element params = request(user);
      // A null list sends a request with no APPLICATION elements.
      if (files != null) {
         for (String file : files) {
            params.addElement("APPLICATION").addElement("APPEXECUTABLE").setText(file);
         }
      }
      return params;
   }

   private static Element iconsRequest(String user, List<String> ids) {
      Element params = request(user);
      if (ids != null) {
         for (String id : ids) {
            params.addElement("ICON").addElement("ICONHASH").setText(id);
         }
      }
      return params;
   }

   private static Element fileRequest(String user, String fileName) {
      Element params = request(user);
      // A null file name still sends a PATH element, with empty text.
      params.addElement("PATH").setText(fileName == null ? "" : fileName);
      return params;
   }

   // ------------------------------------------------------------------ sending

   /**
    * @return the answers by machine DN; machines of different pools are asked pool by pool
    * @throws NoServersAvailableException when no machine is given or none answered
    */
   private Map<String, Element> farmAnswers(String command, Set<String> agentAddrs, Element params)
         throws NoServersAvailableException {
      if (agentAddrs == null || agentAddrs.isEmpty()) {
         throw new NoServersAvailableException("No machines to ask");
      }
      // Machines are grouped by pool DN because each send names one pool. poolOf gives null for an
      // unknown machine, and HashMap accepts a null key, so all such machines are asked together
      // with a null pool. For example, two machines in pool A plus one unknown give two sends.
      Map<String, Set<String>> byPool = new HashMap<>();
      for (String addr : agentAddrs) {
         byPool.computeIfAbsent(poolOf(addr), p -> new HashSet<>()).add(addr);
      }
      Map<String, Element> answers = new HashMap<>();
      for (Map.Entry<String, Set<String>> pool : byPool.entrySet()) {
         // Answers are keyed by the DNs the message manager returns; a later pool's answer for the
         // same DN would replace an earlier one.
         answers.putAll(elements(send(command, pool.getValue(), pool.getKey(), params)));
      }
      // Reached only when no pool produced a single XML answer; answers that were not XML count as
      // silence.
      if (answers.isEmpty()) {
         throw new NoServersAvailableException("No machine answered " + command);
      }
      return answers;
   }

   /**
    * @throws ApplicationDiscoveryException when the machine did not answer
    */
   private Element serverAnswer(String command, String agentAddr, Element params) throws ApplicationDiscoveryException {
      if (agentAddr == null) {
         throw new ApplicationDiscoveryException("No machine to ask");
      }
      // The pool is looked up in the same way as for a farm, so a single machine of unknown pool
      // is sent with a null pool DN.
      Map<String, Element> answers = elements(send(command, Collections.singleton(agentAddr), poolOf(agentAddr), params));
      if (answers.isEmpty()) {
         throw new ApplicationDiscoveryException("Machine " + agentAddr + " did not answer " + command);
      }
      // Takes the first answer in the map's iteration order.
      return answers.values().iterator().next();
   }

   /**
    * Sends the command; a seam for other transports.
    */
   Map<String, ?> send(String command, Set<String> machineDns, String poolDn, Element params) {
      // A new manager is built for each call, so every send waits at most TIMEOUT_MS on its own.
      return new SDMessageManager(machineDns, TIMEOUT_MS, poolDn).sendXmlMessage(command, params);
   }

   private static Map<String, Element> elements(Map<String, ?> answers) {
      Map<String, Element> result = new HashMap<>();
      if (answers != null) {
         for (Map.Entry<String, ?> e : answers.entrySet()) {
            // Any value that is not an XML element is logged at debug level and dropped, so that
            // machine is treated as not having answered.
            if (e.getValue() instanceof Element) {
               result.put(e.getKey(), (Element) e.getValue());
            } else {
               log.debug("Machine " + e.getKey() + " answered " + e.getValue());
            }
         }
      }
      return result;
   }

   private static String poolOf(String machineDn) {
      try {
         // The DN is normalised before the lookup. An unknown machine or a runtime failure gives a
         // null pool instead of failing the whole request.
         MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByNormalisedDn(Util.normaliseDN(machineDn));
         return machine == null ? null : machine.getServerPoolDn();
      } catch (RuntimeException e) {
         return null;
      }
   }

   // ------------------------------------------------------------------ answers

   static List<InstalledApplication> parseApplications(Element answer, Set<String> ids) {
      List<InstalledApplication> apps = new ArrayList<>();
      // Accepts APPLICATION elements either inside an APPLICATIONS wrapper or directly under the
      // answer.
      Element list = answer.element("APPLICATIONS") != null ? answer.element("APPLICATIONS") : answer;
      for (Element e : list.elements("APPLICATION")) {
         InstalledApplication app = new InstalledApplication();
         app.setDisplayName(e.elementTextTrim("DISPLAYNAME"));
         app.setExecutablePath(e.elementTextTrim("EXECUTABLEPATH"));
         app.setStartDirectory(e.elementTextTrim("STARTDIRECTORY"));
         app.setParameters(e.elementTextTrim("PARAMETERS"));
         app.setPublisher(e.elementTextTrim("PUBLISHER"));
         app.setVersion(e.elementTextTrim("VERSION"));
         app.setExtensions(extensions(e));
         // Filtering happens after the object is built, and it compares the trimmed path text
         // exactly, so case and spelling must match the ids.
         if (ids == null || ids.isEmpty() || ids.contains(app.getExecutablePath())) {
            apps.add(app);
         }
      }
      return apps;
   }

   static Map<String, VerificationResult> parseVerification(Element answer, List<String> asked, boolean getDetails) {
      // Pre-filled with every asked path in the asked order, so paths the agent does not mention
      // keep the default result. A path asked twice gives one entry.
      Map<String, VerificationResult> results = new LinkedHashMap<>();
      if (asked != null) {
         for (String path : asked) {
            results.put(path, new VerificationResult(path));
         }
      }
      for (Element e : answer.elements("APPLICATION")) {
         String path = e.elementTextTrim("APPEXECUTABLE");
         // A path the agent reports but that was not asked is still added, at the end.
         VerificationResult result = results.computeIfAbsent(path, VerificationResult::new);
         // Boolean.valueOf gives true only for the text "true" in any case; a missing element or
         // any other text counts as not installed.
         result.setInstalled(Boolean.valueOf(e.elementTextTrim("APPINSTALLED")));
         if (getDetails) {
            // Both the map and the OtherFileType list are built from the same extensions, in
            // document order.
            Map<String, String> extensions = extensions(e);
            result.setRegisteredExtentions(extensions);
            List<OtherFileType> types = new ArrayList<>();
            for (Map.Entry<String, String> ext : extensions.entrySet()) {
               types.add(new OtherFileType(ext.getKey(), ext.getValue()));
            }
            result.setOtherFileTypes(types);
         }
      }
      return results;
   }

   private static Map<String, String> extensions(Element application) {
      Map<String, String> extensions = new LinkedHashMap<>();
      Element registered = application.element("REGISTERED-EXTENSIONS");
      if (registered != null) {
         for (Element ext : registered.elements("EXTENSION")) {
            // When an extension appears twice, its later friendly name overwrites the earlier one
            // but keeps its first position.
            extensions.put(ext.elementTextTrim("VALUE"), ext.elementTextTrim("FRIENDLYNAME"));
         }
      }
      return extensions;
   }

   private static List<Icon> firstIcons(Map<String, Element> answers) {
      for (Element answer : answers.values()) {
         List<Icon> icons = parseIcons(answer);
         if (!icons.isEmpty()) {
            return icons;
         }
      }
      return new ArrayList<>();
   }

   static List<Icon> parseIcons(Element answer) {
      List<Icon> icons = new ArrayList<>();
      // Tolerates the same optional wrapper as parseApplications, here ICONS.
      Element list = answer.element("ICONS") != null ? answer.element("ICONS") : answer;
      for (Element e : list.elements("ICON")) {
         String data = e.elementTextTrim("ICONDATA");
         // The MIME decoder skips line breaks in the base64 text. Missing data gives a null byte
         // array, but malformed base64 throws IllegalArgumentException out of this method.
         Icon icon = new Icon(e.elementTextTrim("ICONHASH"), data == null ? null : Base64.getMimeDecoder().decode(data));
         icon.setWidth(number(e.elementTextTrim("WIDTH")));
         icon.setHeight(number(e.elementTextTrim("HEIGHT")));
         icons.add(icon);
      }
      return icons;
   }

   /**
    * A missing or non-numeric size becomes 0; for example "32" gives 32, and "32px" gives 0.
    */
   private static int number(String text) {
      try {
         return text == null ? 0 : Integer.parseInt(text);
      } catch (NumberFormatException e) {
         return 0;
      }
   }
}
