package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One message of the broker-agent protocol. A request is a TERMINALREQUEST element holding the
 * COMMAND and one element per parameter; an answer is a TERMINALRESPONSE element whose children
 * carry the result, an ERROR element telling of a failure. The getters read the parts of an answer
 * that each command returns.
 */
public class SDMessage {

   private static final Logger log = Logger.getLogger(SDMessage.class);

   public static final String REQUEST_ROOT = "TERMINALREQUEST";
   public static final String RESPONSE_ROOT = "TERMINALRESPONSE";

   /**
    * The load balancing index an agent of an RDS host reports: 0 (least loaded, preferred) to 100;
    * a host that reports none counts as least loaded.
    */
   public enum RDSH_LB_SETTINGS {
      MIN_LOAD_INDEX(0),
      MAX_LOAD_INDEX(100),
      BUCKET_SIZE(101),
      DISABLE_INDEX(-1),
      LOW_LOAD_HIGH_LBPREF(0);

      private final int value;

      RDSH_LB_SETTINGS(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }
   }

   private String command;
   private Document request;
   private Element response;
   private String errorMessage;
   private SDMessageManager.ResponseSequence responseSequence;

   public SDMessage() {
   }

   /**
    * @param command the command whose answers this message reads
    */
   public SDMessage(String command) {
      this.command = command;
   }

   public String getCommand() {
      return command;
   }

   /**
    * Builds a request for the command with one element per parameter.
    */
   public void buildCommand(String command, Map<String, ?> params) {
      this.command = command;
      request = DocumentHelper.createDocument();
      Element root = request.addElement(REQUEST_ROOT);
      root.addElement("COMMAND").setText(command);
      if (params != null) {
         for (Map.Entry<String, ?> e : params.entrySet()) {
            addParam(root, e.getKey(), e.getValue());
         }
      }
   }

   /**
    * A parameter as the agent reads it: text, or for a map one VALUE element per entry named by
    * its NAME attribute, for a list one VALUE element per item.
    */
   private static void addParam(Element parent, String name, Object value) {
      addValue(parent.addElement(name), value);
   }

   private static void addValue(Element e, Object value) {
      if (value instanceof Map) {
         for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            addValue(e.addElement(SDMessageManager.VALUE).addAttribute("NAME", String.valueOf(entry.getKey())),
                  entry.getValue());
         }
      } else if (value instanceof List) {
         for (Object item : (List<?>) value) {
            addValue(e.addElement(SDMessageManager.VALUE), item);
         }
      } else {
         e.setText(value == null ? "" : value.toString());
      }
   }

   /**
    * Builds a request for the command whose parameters are the children of the given element.
    */
   public void buildCommandXml(String command, Element paramsXml) {
      this.command = command;
      request = DocumentHelper.createDocument();
      Element root = request.addElement(REQUEST_ROOT);
      root.addElement("COMMAND").setText(command);
      if (paramsXml != null) {
         for (Element e : paramsXml.elements()) {
            root.add(e.createCopy());
         }
      }
   }

   public String getStringForSend() {
      return request == null ? null : request.asXML();
   }

   public byte[] getBufferForSend() {
      String s = getStringForSend();
      return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
   }

   /**
    * Reads the agent's answer.
    *
    * @return the parsed answer, to be handed to processResponse(Document, ...) of other messages
    * @throws DocumentException when the answer is no XML
    */
   public Document processResponse(SDMessageManager.TimestampedAnswer answer) throws DocumentException {
      Document doc = DocumentHelper.parseText(answer.answer);
      processResponse(doc, answer);
      return doc;
   }

   /**
    * Reads an answer already parsed.
    */
   public void processResponse(Document doc, SDMessageManager.TimestampedAnswer answer) {
      response = doc.getRootElement();
      responseSequence = answer == null ? null : answer.getResponseSequence();
      errorMessage = response.elementText("ERROR");
      if (errorMessage != null && log.isDebugEnabled()) {
         log.debug("Agent answered " + command + " with error: " + errorMessage);
      }
   }

   /**
    * @return the ERROR text of the answer, null when it reports none
    */
   public String getErrorMessage() {
      return errorMessage;
   }

   private String text(String name) {
      return response == null ? null : response.elementText(name);
   }

   /**
    * @return the element's children as a map: text children by name, repeated or nested ones as
    *         lists of maps under the name plus "S"
    */
   private static Map<String, Object> toMap(Element element) {
      Map<String, Object> map = new HashMap<>();
      if (element == null) {
         return map;
      }
      for (Element child : element.elements()) {
         String name = child.getName();
         if (child.elements().isEmpty() && !map.containsKey(name)) {
            map.put(name, child.getText());
         } else {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) map.computeIfAbsent(name + "S",
                  k -> new ArrayList<Map<String, Object>>());
            if (child.elements().isEmpty()) {
               if (list.isEmpty()) {
                  list.add(textEntry(name, map.get(name)));
               }
               list.add(textEntry(name, child.getText()));
            } else {
               list.add(toMap(child));
            }
         }
      }
      return map;
   }

   private static Map<String, Object> textEntry(String name, Object text) {
      Map<String, Object> entry = new HashMap<>();
      entry.put(name, text);
      return entry;
   }

   private List<Map<String, Object>> listOf(String name) {
      List<Map<String, Object>> list = new ArrayList<>();
      if (response != null) {
         for (Element e : response.elements(name)) {
            list.add(toMap(e));
         }
      }
      return list;
   }

   private List<String> textsOf(String name) {
      List<String> list = new ArrayList<>();
      if (response != null) {
         for (Element e : response.elements(name)) {
            list.add(e.getText());
         }
      }
      return list;
   }

   /**
    * @return the sessions of a ListSessions answer, one map of SESSION attributes each
    */
   public List<Map<String, Object>> getSessionList() {
      return listOf("SESSION");
   }

   /**
    * @return the machine statistics of the answer: its text elements by name, "PROTOCOLS" (one
    *         map per PROTOCOL), "DOMAINS" (the DOMAIN names), LOADINDEX as an Integer when
    *         reported, and the answer's order (SDMessageManager.getResponseSequence(Map) reads it):
    *         MESSAGETIMESTAMPLONG, with NOTIFGUID and NOTIFSEQNO when the agent numbered it
    */
   public Map<String, Object> getStatistics() {
      Map<String, Object> stats = toMap(response);
      if (responseSequence != null) {
         stats.put("MESSAGETIMESTAMPLONG", responseSequence.timestamp);
         if (responseSequence.seqNoIsSet()) {
            stats.put(SDMessageManager.NOTIFGUID, responseSequence.startupGuid);
            stats.put(SDMessageManager.NOTIFSEQNO, Long.toString(responseSequence.seqNo));
         }
      }
      stats.remove("SESSIONS");
      List<Map<String, String>> protocols = new ArrayList<>();
      if (response != null) {
         for (Element p : response.elements("PROTOCOL")) {
            Map<String, String> protocol = new HashMap<>();
            for (Element c : p.elements()) {
               protocol.put(c.getName(), c.getText());
            }
            protocols.add(protocol);
         }
      }
      stats.put("PROTOCOLS", protocols);
      List<String> domains = new ArrayList<>();
      for (Map<String, Object> d : listOf("DOMAIN")) {
         domains.add((String) d.get("NAME"));
      }
      stats.put("DOMAINS", domains);
      stats.remove("LOADINDEX");
      String loadIndex = text("LOADINDEX");
      if (loadIndex != null) {
         try {
            stats.put("LOADINDEX", Integer.valueOf(loadIndex.trim()));
         } catch (NumberFormatException e) {
            log.debug("Invalid LOADINDEX " + loadIndex);
         }
      }
      return stats;
   }

   /** @return the log levels of a log level answer, by logger */
   public Map<String, Object> getLogLevelMap() {
      return toMap(response);
   }

   /** @return the processes of a process list answer, one map each */
   public List<Map<String, Object>> getProcessList() {
      return listOf("PROCESS");
   }

   /** @return the connection parameters of a start session answer */
   public Map<String, Object> getConnectionParameters() {
      return toMap(response);
   }

   /** @return the result of a start process answer */
   public Map<String, Object> getStartProcessResultMap() {
      return toMap(response);
   }

   public String getAgentAccessTicket() {
      return text("TICKET");
   }

   public String getAgentVersion() {
      return text("AGENTVERSION");
   }

   /** @return the result of an install applications answer */
   public Map<String, Object> getInstallAppsResult() {
      return toMap(response);
   }

   /** @return the results of a helpdesk operation answer */
   public Map<String, Object> getHelpdeskOperationResults() {
      return toMap(response);
   }

   /** @return the certificate single sign-on parts of the answer, empty when it has none */
   public Map<String, Object> getCertSsoMap() {
      Map<String, Object> all = toMap(response);
      Map<String, Object> certSso = new HashMap<>();
      for (Map.Entry<String, Object> e : all.entrySet()) {
         if (e.getKey().startsWith("CERTIFICATE") || e.getKey().startsWith("__CERTSSO")) {
            certSso.put(e.getKey(), e.getValue());
         }
      }
      return certSso;
   }

   public String getGoldenImagePublicKey() {
      return text("GOLDENIMAGEPUBLICKEY");
   }

   /**
    * @return the answer to an XML command (applications, icons, agent update) as it came: its
    *         root element, which the manager hands to the caller per machine
    */
   public Element getProcessedResults() {
      return response;
   }

   /** @return the accounts a LookupAccountInfo message asks about */
   public List<String> getAccountList() {
      return textsOf("Account");
   }

   /** @return the id of the collaboration request in a LookupAccountInfo message */
   public String getCollabMessageId() {
      return text("MessageId");
   }

   /** @return the Windows session id the message is about */
   public String getSessionId() {
      return text("SESSIONID");
   }

   /** @return the agent update state of the answer, from its AGENTUPDATE element */
   public Map<String, Object> getAgentUpgradeStatusMap() {
      return response == null ? new HashMap<>() : toMap(response.element("AGENTUPDATE"));
   }
}
