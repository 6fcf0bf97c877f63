/*
 * Holds an agent's pairing and MQTT connection settings and moves them between three sources.
 * readLCMSpec fills identity, template, VM, edge, endpoint and one-time-password data from an LCM
 * spec JSON file. initCredentialsFromJSON fills broker host, port, flags, certificates and topics
 * from a credentials response. loadMqttConfig and storePairingDataToFile read and write a
 * properties file. All of these share the same mutable fields with no synchronization, so the most
 * recent loader decides each field's value. loadMqttConfig overwrites only keys present in the
 * file, and cleanLCMPairingConfiguration clears the one-time data once pairing is done.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class MqttConfig {

   private static final Logger log = Logger.getLogger(MqttConfig.class);

   /**
    * Must be set through setKeyPair before getPublicKey or getPrivateKey is called, because both
    * dereference it directly.
    */
   private KeyPair keyPair = null;

   private String clientCSRString;

   /**
    * readLCMSpec builds this as dTemplateId + "_" + vmId, so template "tpl" and VM "42" give
    * "tpl_42". It is persisted under the IDENTITY key.
    */
   private String identity;


   /**
    * Short agent identity
    */
   private String shortidentity;

   private String vmId;

   /**
    * The One time password URL, populated only during initial pairing, null later on
    */
   private String otpUrl;

   private String templateId;

   /**
    * One Time Password (OTP) read from the LCM spec file to do agent pairing.
    * This is populated only during initial pairing and cleared afterwards.
    */
   private String oneTimePassword;

   /**
    * Flag determines if the agent needs to join domain or not.
    */
   private boolean skipDomainJoin = false;

   /**
    * Comes from edgeGateway/id in the LCM spec; readLCMSpec fails when it is empty.
    */
   private String edgeId;

   /**
    * Populated from the LCM spec file
    */
   private String sslCertThumbprint;

   /**
    * Default domain used for agent domain join
    */
   private String domain = "";
   /**
    * Default domain user used for agent domain join
    */
   private String domainUser;
   /**
    * Default OU used for agent domain join
    */
   private String defaultOU = "";
   /**
    * CA identity
    */
   private String caIdentity = "";

   /**
    * ClientId used for authd domain join
    */
   private String authdClientId = "";

   /**
    * IssuerId used for authd domain join
    */
   private String authdIssuerId = "";

   /**
    * Set through getBooleanValue, both from the credentials JSON and from the properties file.
    */
   private boolean wsEnabled;

   private boolean sslEnabled;

   /**
    * caCrt and clientCrt hold the Base64-decoded text of the credentials response values. None of
    * these three is written by storePairingDataToFile.
    */
   private String caCrt;
   private String clientCrt;
   private String clientKey;

   /**
    * Taken from the credentials response without an emptiness check. Only the bootstrap topic is
    * written back to the properties file.
    */
   private String agentBootstrapTopic;
   private String agentStatusTopic;

   private String serverHost;

   /**
    * Stays 0 until a credentials response or the properties file supplies a port.
    */
   private int serverPort;


   /**
    * Filled by readLCMSpec from the edge gateway's fqdn, or from its management IP when no fqdn is
    * given.
    */
   private String endpointHost;

   /**
    * Kept when neither the spec nor the properties file gives a port, or when the given port fails
    * to parse.
    */
   private int endpointPort = 31883;

   /**
    * Key names used in the properties file, both by storePairingDataToFile and by loadMqttConfig.
    */
   private static final String PARAM_SERVER_HOST = "SERVER_HOST";
   private static final String PARAM_SERVER_PORT = "SERVER_PORT";
   private static final String PARAM_VMID = "VM_ID";
   private static final String PARAM_TEMPLATEID = "TEMPLATE_ID";

   private static final String PARAM_IDENTITY = "IDENTITY";

   /**
    * Config file key for the short agent identity
    */
   private static final String PARAM_SHORT_IDENTITY = "SHORT_IDENTITY";


   private static final String PARAM_SKIP_DOMAIN_JOIN = "SKIP_DOMAIN_JOIN";
   private static final String PARAM_SSLCERTTHUMBPRINT = "SSLCERTTHUMBPRINT";
   private static final String PARAM_WS_ENABLED = "WS_ENABLED";
   private static final String PARAM_SSL_ENABLED = "SSL_ENABLED";
   private static final String PARAM_BOOTSTRAP_TOPIC = "BOOTSTRAP_TOPIC";
   private static final String PARAM_STATUS_TOPIC = "STATUS_TOPIC";
   private static final String PARAM_DOMAIN = "DOMAIN";
   private static final String PARAM_DOMAIN_USER = "DOMAIN_USER";
   private static final String PARAM_OU = "DEFAULT_OU";
   private static final String PARAM_CA_IDENTITY = "CA_IDENTITY";
   private static final String PARAM_EDGE_ID = "EDGE_ID";
   private static final String PARAM_SSO_READY = "SSO_READY";
   private static final String PARAM_ENDPONINT_HOST = "ENDPOINT_HOST";
   private static final String PARAM_ENDPONINT_PORT = "ENDPOINT_PORT";
   private static final String PARAM_AUTHD_CLIENTID = "AUTHD_CLIENTID";
   private static final String PARAM_AUTHD_ISSUERID = "AUTHD_ISSUERID";


   /**
    * Wait time, in seconds, to acquire the LCM spec file during agent startup.
    */
   private int MQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC = 60;

   /**
    * Reference to agentconfig
    */
   private StandaloneAgentConfig agentConfig;

   /**
    * agentConfig is used only by getAgentVersion.
    */
   public MqttConfig(StandaloneAgentConfig agentConfig) {
      this.agentConfig = agentConfig;
   }

   public void setTemplateId(String templateId) {
      this.templateId = templateId;
   }

   public String getTemplateId() {
      return this.templateId;
   }

   public void setVmId(String vmId) {
      this.vmId = vmId;
   }

   public String getVmId() {
      return vmId;
   }

   public void setIdentity(String identity) {
      this.identity = identity;
   }

   public String getIdentity() {
      return this.identity;
   }

   public void setShortIdentity(String shortidentity) {
      this.shortidentity = shortidentity;
   }

   public String getShortIdentity() {
      return this.shortidentity;
   }

   public void setOtpUrl(String otpUrl) {
      this.otpUrl = otpUrl;
   }

   public String getOtpUrl() {
      return this.otpUrl;
   }

   public void setKeyPair(KeyPair keyPair) {
      this.keyPair = keyPair;
   }

   public KeyPair getKeyPair() {
      return this.keyPair;
   }

   public PublicKey getPublicKey() {
      return keyPair.getPublic();
   }

   public PrivateKey getPrivateKey() {
      return keyPair.getPrivate();
   }

   public void setClientCSRString(String csrString) {
      this.clientCSRString = csrString;
   }

   public String getClientCSRString() {
      return clientCSRString;
   }

   public String getOtp() {
      return this.oneTimePassword;
   }

   public void setOtp(String oneTimePassword) {
      this.oneTimePassword = oneTimePassword;
   }

   public boolean isSkipDomainJoin() {
      return skipDomainJoin;
   }

   public void setSkipDomainJoin(boolean skipDomainJoin) {
      this.skipDomainJoin = skipDomainJoin;
   }

   public String getEdgeId() {
      return edgeId;
   }

   public void setEdgeId(String edgeId) {
      this.edgeId = edgeId;
   }

   public String getDomain() {
      return this.domain;
   }

   public void setAuthdClientId(String clientId) {
      this.authdClientId = clientId;
   }

   public String getAuthdClientId() {
      return this.authdClientId;
   }

   public void setAuthdIssuerId(String issuerId) {
      this.authdIssuerId = issuerId;
   }

   public String getAuthdIssuerId() {
      return this.authdIssuerId;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public String getDomainUser() {
      return domainUser;
   }

   public void setDomainUser(String domainUser) {
      this.domainUser = domainUser;
   }

   public String getDefaultOU() {
      return this.defaultOU;
   }

   public void setDefaultOU(String defaultOU) {
      this.defaultOU = defaultOU;
   }

   public String getCAIdentity() {
      return this.caIdentity;
   }

   public void setCAIdentity(String caIdentity) {
      this.caIdentity = caIdentity;
   }

   public void setSSLCertThumbprint(String sslCertThumbprint) {
      this.sslCertThumbprint = sslCertThumbprint;
   }

   public String getSSLCertThumbprint() {
      return this.sslCertThumbprint;
   }

   /**
    * No setter exists, so this always returns the initial 60.
    */
   public int getMQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC() {
      return this.MQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC;
   }

   public void setServerHost(String serverHost) {
      this.serverHost = serverHost;
   }

   public String getServerHost() {
      return this.serverHost;
   }

   public void setServerPort(int serverPort) {
      this.serverPort = serverPort;
   }

   public int getServerPort() {
      return this.serverPort;
   }

   public void setWsEnabled(boolean wsEnabled) {
      this.wsEnabled = wsEnabled;
   }

   public boolean isWsEnabled() {
      return this.wsEnabled;
   }

   public void setSslEnabled(boolean sslEnabled) {
      this.sslEnabled = sslEnabled;
   }

   public boolean isSslEnabled() {
      return this.sslEnabled;
   }


   public void setCaCrt(String caCrt) {
      this.caCrt = caCrt;
   }

   public String getCaCrt() {
      return this.caCrt;
   }

   public void setClientCrt(String clientCrt) {
      this.clientCrt = clientCrt;
   }

   public String getClientCrt() {
      return this.clientCrt;
   }

   public void setClientKey(String clientKey) {
      this.clientKey = clientKey;
   }

   public String getClientKey() {
      return this.clientKey;
   }

   public void setAgentBootstrapTopic(String agentBootstrapTopic) {
      this.agentBootstrapTopic = agentBootstrapTopic;
   }

   public String getAgentBootstrapTopic() {
      return this.agentBootstrapTopic;
   }

   public void setAgentStatusTopic(String agentStatusTopic) {
      this.agentStatusTopic = agentStatusTopic;
   }

   public String getAgentStatusTopic() {
      return this.agentStatusTopic;
   }


   public void setEndpointHost(String endpointHost) {
      this.endpointHost = endpointHost;
   }

   public String getEndpointHost() {
      return this.endpointHost;
   }

   public void setEndpointPort(int endpointPort) {
      this.endpointPort = endpointPort;
   }

   public int getEndpointPort() {
      return this.endpointPort;
   }

   /**
    * Only "true" in any letter case gives true; "yes" or "1" give false. A null argument would
    * throw, but both callers pass non-null strings: the file path checks containsKey first, and
    * the JSON path rejects empty values first.
    */
   private boolean getBooleanValue(String stringValue) {
      if (stringValue.equalsIgnoreCase("true")) {
         return true;
      }
      return false;
   }

   /**
    * Joins build version and build number with a dot, so "2.1" and "35" give "2.1.35".
    */
   public String getAgentVersion() {
      return agentConfig.getAgentBuildVersion() + "." + agentConfig.getAgentBuildNum();
   }

   /**
    * Parses given string as JSON and populate the mqtt config.
    *
    * @param response the JSON response to parse
    * @return true if the mqtt connection data was populated
    */
   public boolean initCredentialsFromJSON(String response) {
      // Any exception is caught below and turned into false, including malformed JSON, a
      // non-numeric port and invalid Base64.
      try {
         ObjectMapper obMapper = new ObjectMapper();
         JsonNode resultNode = obMapper.readTree(response);
         // A top-level "errors" or "code" field marks the response as an error, and the method
         // returns before any field is touched.
         if (resultNode.has("errors")) {
            JsonNode errorsNode = resultNode.get("errors");
            log.error("Error to get Credentials: " + errorsNode.toString());
            return false;
         }

         if (resultNode.has("code")) {
            log.error(resultNode.toString());
            return false;
         }

         log.debug("Credentials and Mqtt server info received from vmHub");
         String mqttServerHost = JsonUtils.getText(resultNode, "mqttServerHost");
         String mqttServerPort = JsonUtils.getText(resultNode, "mqttServerPort");
         String wsEnabled = JsonUtils.getText(resultNode, "wsEnabled");
         String sslEnabled = JsonUtils.getText(resultNode, "sslEnabled");
         String caCrt = JsonUtils.getText(resultNode, "caCrt");
         String clientCrt = JsonUtils.getText(resultNode, "clientCrt");
         String agentBootstrapTopic = JsonUtils.getText(resultNode, "agentBootstrapTopic");
         String agentStatusTopic = JsonUtils.getText(resultNode, "agentStatusTopic");

         // Only these six values are required. A missing bootstrap or status topic does not stop
         // the update.
         if (StringUtils.isEmpty(mqttServerHost) || StringUtils.isEmpty(mqttServerPort) || StringUtils.isEmpty(wsEnabled) || StringUtils.isEmpty(sslEnabled) ||
                 StringUtils.isEmpty(caCrt) || StringUtils.isEmpty(clientCrt)) {

            log.debug("Missing some Mqtt connection data.");
            return false;
         }
         // A non-numeric port throws on the next line after serverHost has already been set. A
         // false result can therefore leave this object partly updated.
         setServerHost(mqttServerHost);
         setServerPort(Integer.valueOf(mqttServerPort));
         setWsEnabled(getBooleanValue(wsEnabled));
         setSslEnabled(getBooleanValue(sslEnabled));
         // The decoded bytes become a String using the platform default charset.
         setCaCrt(new String(Base64.decode(caCrt)));
         setClientCrt(new String(Base64.decode(clientCrt)));
         setAgentBootstrapTopic(agentBootstrapTopic);
         setAgentStatusTopic(agentStatusTopic);

      } catch (Exception e) {
         log.error("Failed to parse credentials from response in json , error: " + e);
         return false;
      }

      return true;
   }

   /**
    * Checks only templateId, vmId and identity. Endpoint, edge and domain data are not required
    * here.
    */
   public boolean isLCMSpecDataComplete() {
      if (StringUtils.isEmpty(getTemplateId()) || StringUtils.isEmpty(getVmId()) || StringUtils.isEmpty(getIdentity())) {
         log.debug("Missing some LCM configuration data.");
         return false;
      }
      return true;
   }

   /**
    * check existence of LCM spec data in configuration file
    *
    * @return true - if LCM spec data exists
    * false - otherwise
    */
   public boolean existsLCMConfigurationData(String mqttConfigFile) {

      // Calling this loads the file into this object as a side effect, even when the data turns
      // out to be incomplete.
      boolean exists = false;
      if (loadMqttConfig(mqttConfigFile)) {
         if (isLCMSpecDataComplete()) {
            exists = true;
         }

         // Logged whether or not the data is complete; only the return value tells the two cases
         // apart.
         log.debug("LCM configuration data. " + "templatedID=" + getTemplateId() + "vmID=" + getVmId() + ", agentID="
                 + getIdentity() + " , bootstrap required.");
         return exists;

      } else {
         return false;
      }
   }

   /**
    * Cleans the temporary pairing data (OTP and OTP URL)
    */
   public void cleanLCMPairingConfiguration() {
      // Only the OTP and its URL are cleared. Identity, template and VM data remain for
      // storePairingDataToFile.
      log.debug("Cleaning LCM temporary pairing configuration.");
      setOtp(null);
      setOtpUrl(null);

   }

   /**
    * Returns false when the path is empty, is not a regular file, or cannot be read. Keys missing
    * from the file leave the current field values as they are. An unparsable port is logged and
    * skipped while the method still returns true.
    */
   public boolean loadMqttConfig(String mqttConfigFile) {

      if (!StringUtils.isEmpty(mqttConfigFile) && Paths.get(mqttConfigFile).toFile().isFile()) {
         Properties parameters = new Properties();
         try (FileInputStream fin = new FileInputStream(mqttConfigFile)) {
            parameters.load(fin);
         } catch (Exception e) {
            log.debug("Failed to load configuration file: " + e.getMessage());
            return false;
         }


         if (parameters.containsKey(PARAM_IDENTITY)) {
            setIdentity(parameters.getProperty(PARAM_IDENTITY));
         }

         if (parameters.containsKey(PARAM_SHORT_IDENTITY)) {
            setShortIdentity(parameters.getProperty(PARAM_SHORT_IDENTITY));
         }

         if (parameters.containsKey(PARAM_VMID)) {
            setVmId(parameters.getProperty(PARAM_VMID));
         }

         if (parameters.containsKey(PARAM_TEMPLATEID)) {
            setTemplateId(parameters.getProperty(PARAM_TEMPLATEID));
         }

         if (parameters.containsKey(PARAM_SERVER_HOST)) {
            setServerHost(parameters.getProperty(PARAM_SERVER_HOST));
         }

         if (parameters.containsKey(PARAM_SERVER_PORT)) {
            try {
               setServerPort(Integer.valueOf(parameters.getProperty(PARAM_SERVER_PORT)));
            } catch (NumberFormatException ex) {
               log.error("Failed to load " + PARAM_SERVER_PORT + " from mqtt config file" + ex.getMessage());
            }

         }

         if (parameters.containsKey(PARAM_SKIP_DOMAIN_JOIN)) {
            setSkipDomainJoin(getBooleanValue(parameters.getProperty(PARAM_SKIP_DOMAIN_JOIN)));
         }

         if (parameters.containsKey(PARAM_DOMAIN)) {
            setDomain(parameters.getProperty(PARAM_DOMAIN));
         }

         if (parameters.containsKey(PARAM_DOMAIN_USER)) {
            setDomainUser(parameters.getProperty(PARAM_DOMAIN_USER));
         }

         if (parameters.containsKey(PARAM_OU)) {
            setDefaultOU(parameters.getProperty(PARAM_OU));
         }

         if (parameters.containsKey(PARAM_CA_IDENTITY)) {
            setCAIdentity(parameters.getProperty(PARAM_CA_IDENTITY));
         }
         if (parameters.containsKey(PARAM_EDGE_ID)) {
            setEdgeId(parameters.getProperty(PARAM_EDGE_ID));
         }

         if (parameters.containsKey(PARAM_WS_ENABLED)) {
            setWsEnabled(getBooleanValue(parameters.getProperty(PARAM_WS_ENABLED)));
         }
         if (parameters.containsKey(PARAM_SSL_ENABLED)) {
            setSslEnabled(getBooleanValue(parameters.getProperty(PARAM_SSL_ENABLED)));
         }
         if (parameters.containsKey(PARAM_BOOTSTRAP_TOPIC)) {
            setAgentBootstrapTopic(parameters.getProperty(PARAM_BOOTSTRAP_TOPIC));
         }

         if (parameters.containsKey(PARAM_STATUS_TOPIC)) {
            setAgentStatusTopic(parameters.getProperty(PARAM_STATUS_TOPIC));
         }
         if (parameters.containsKey(PARAM_ENDPONINT_HOST)) {
            setEndpointHost(parameters.getProperty(PARAM_ENDPONINT_HOST));
         }
         if (parameters.containsKey(PARAM_ENDPONINT_PORT)) {
            try {
               setEndpointPort(Integer.valueOf(parameters.getProperty(PARAM_ENDPONINT_PORT)));
            } catch (NumberFormatException ex) {
               log.error("Failed to load " + PARAM_ENDPONINT_PORT + " from mqtt config file" + ex.getMessage());
            }

         }

         if (parameters.containsKey(PARAM_AUTHD_CLIENTID)) {
            // Assigns the fields directly, which has the same effect as calling the setters.
            this.authdClientId = parameters.getProperty(PARAM_AUTHD_CLIENTID);
         }

         if (parameters.containsKey(PARAM_AUTHD_ISSUERID)) {
            this.authdIssuerId = parameters.getProperty(PARAM_AUTHD_ISSUERID);
         }

         return true;
      } else {
         log.error("Faield to load mqtt config, file not found.");
         return false;
      }
   }

   /**
    * Properties rejects null values, and no catch covers these calls. serverHost, vmId,
    * templateId, identity, shortIdentity, edgeId and the bootstrap topic must be non-null, and so
    * must domain and OU on the non-authd branch.
    */
   public boolean storePairingDataToFile(String mqttConfigFile) {
      if (StringUtils.isEmpty(mqttConfigFile)) {
         log.error("Faield to update mqtt config, the path is empty.");
         return false;
      }
      Properties parameters = new Properties();

      parameters.setProperty(PARAM_SERVER_HOST, getServerHost());
      parameters.setProperty(PARAM_SERVER_PORT, String.valueOf(getServerPort()));
      parameters.setProperty(PARAM_VMID, getVmId());
      parameters.setProperty(PARAM_TEMPLATEID, getTemplateId());
      parameters.setProperty(PARAM_IDENTITY, getIdentity());
      parameters.setProperty(PARAM_SHORT_IDENTITY, getShortIdentity());
      parameters.setProperty(PARAM_EDGE_ID, getEdgeId());
      // Always written, so the next loadMqttConfig restores the flag whatever the branch below.
      parameters.setProperty(PARAM_SKIP_DOMAIN_JOIN, String.valueOf(isSkipDomainJoin()));

      // When domain join is skipped, no domain or authd keys are written, so a later load leaves
      // those fields at their defaults or earlier values.
      if (!isSkipDomainJoin()) {

         // store the authd ids if both are present, otherwise the domain join config
         if (StringUtils.isNotEmpty(getAuthdClientId()) && StringUtils.isNotEmpty(getAuthdIssuerId())) {

            parameters.setProperty(PARAM_AUTHD_CLIENTID, getAuthdClientId());
            parameters.setProperty(PARAM_AUTHD_ISSUERID, getAuthdIssuerId());

         } else {

            // Domain and OU are written even when empty, since both default to "".
            parameters.setProperty(PARAM_DOMAIN, getDomain());
            parameters.setProperty(PARAM_OU, getDefaultOU());

            if (StringUtils.isNotEmpty(getDomainUser())) {
               parameters.setProperty(PARAM_DOMAIN_USER, getDomainUser());
            }
            if (StringUtils.isNotEmpty(getCAIdentity())) {
               parameters.setProperty(PARAM_CA_IDENTITY, getCAIdentity());
            }
         }

      }

      parameters.setProperty(PARAM_WS_ENABLED, String.valueOf(isWsEnabled()));
      parameters.setProperty(PARAM_SSL_ENABLED, String.valueOf(isSslEnabled()));
      parameters.setProperty(PARAM_BOOTSTRAP_TOPIC, getAgentBootstrapTopic());
      if (StringUtils.isNotEmpty(getEndpointHost())) {
         parameters.setProperty(PARAM_ENDPONINT_HOST, getEndpointHost());
      }
      // String.valueOf of an int is never empty, so this condition always holds and ENDPOINT_PORT
      // is written, 31883 by default.
      if (StringUtils.isNotEmpty(String.valueOf(getEndpointPort()))) {
         parameters.setProperty(PARAM_ENDPONINT_PORT, String.valueOf(getEndpointPort()));
      }

      // The file is replaced as a whole. Keys not set above, such as STATUS_TOPIC or the OTP, are
      // lost from it.
      FileOutputStream fout = null;
      try {
         fout = new FileOutputStream(new File(mqttConfigFile));
         // A null comment means Properties writes only its timestamp header line before the
         // entries.
         parameters.store(fout, null);
      } catch (Exception e) {
         log.debug("Failed to write to mqtt.config: " + e.getMessage());
         return false;
      } finally {
         try {
            if (fout != null) {
               fout.close();
            }
         } catch (Exception e) {
            log.error("Failed to close outputstream: " + e.getMessage());
            // A close failure returns false even though store has already succeeded.
            return false;
         }
      }

      return true;
   }

   /**
    * Read the pairing data from the LCM spec file
    *
    * @return true iff the data is loaded
    */
   public boolean readLCMSpec(String lcmSpecFileName) {

      // Returns false without logging when the path is empty or is not a regular file.
      if (!StringUtils.isEmpty(lcmSpecFileName) && Paths.get(lcmSpecFileName).toFile().isFile()) {

         File lcmJsonFile = new File(lcmSpecFileName).getAbsoluteFile();

         try {

            ObjectMapper obm = new ObjectMapper();
            JsonNode root = obm.readTree(lcmJsonFile);

            String dTemplateId = JsonUtils.getText(root, "dTemplateId");
            if (StringUtils.isEmpty(dTemplateId)) {
               log.debug("LCM spec: dTemplateId is empty.");
               return false;
            }

            String vmId = JsonUtils.getText(root, "vmId");
            if (StringUtils.isEmpty(vmId)) {
               log.debug("LCM spec: Agent VM Id is empty.");
               return false;
            }

            // shortTemplateId is concatenated without an emptiness check, unlike dTemplateId and
            // vmId.
            String agentId = dTemplateId + "_" + vmId;
            String shortdTemplateId = JsonUtils.getText(root, "shortTemplateId");
            String shortagentId = shortdTemplateId + "_" + vmId;

            // Set before the later required checks, so this flag keeps its new value even if
            // readLCMSpec then returns false. The thumbprint and endpoint port below behave the
            // same way.
            setSkipDomainJoin(JsonUtils.getBoolean(root, "skipDomainJoin", false));

            JsonNode vmHubNode = null;

            if (root.has("vmHub")) {
               vmHubNode = root.get("vmHub");
            } else {
               log.debug("LCM spec: Could not find vmHub property in JSON");
               return false;
            }

            String url = JsonUtils.getText(vmHubNode, "url");
            if (StringUtils.isEmpty(url)) {
               log.debug("LCM spec: vmHub/url is empty.");
               return false;
            }

            String oneTimePassword = JsonUtils.getText(vmHubNode, "oneTimePassword");
            if (StringUtils.isEmpty(oneTimePassword)) {
               log.debug("LCM spec: vmHub/oneTimePassword is empty.");
               return false;
            }

            // keep only the part after the first '/', if any
            String sslCertThumbprint = JsonUtils.getText(vmHubNode, "sslCertThumbprint");
            if (StringUtils.isNotEmpty(sslCertThumbprint)) {
               // A value of "sha256/AA:BB" is stored as "AA:BB". A value without '/' is stored
               // whole, and an empty value leaves the previous thumbprint unchanged.
               int index = sslCertThumbprint.indexOf('/');
               if (index > -1) {
                  setSSLCertThumbprint(sslCertThumbprint.substring(index + 1));
               } else {
                  setSSLCertThumbprint(sslCertThumbprint);
               }
            }

            JsonNode edgeNode = null;

            if (root.has("edgeGateway")) {
               edgeNode = root.get("edgeGateway");
            } else {
               log.debug("LCM spec: Could not find edgeGateway property in JSON");
               return false;
            }

            String edgeId = JsonUtils.getText(edgeNode, "id");
            if (StringUtils.isEmpty(edgeId)) {
               log.debug("LCM spec: edgeId is empty.");
               return false;
            }

            /*
              The endpoint host is the fqdn if present, otherwise the management ip
             */
            String fqdn = JsonUtils.getText(edgeNode, "fqdn");
            String managementIp = JsonUtils.getText(edgeNode, "managementIp");
            String port = JsonUtils.getText(edgeNode, "port");

            // An unparsable port is only logged; the current endpointPort stays and reading
            // continues.
            if (StringUtils.isNotEmpty(port)) {
               try {
                  setEndpointPort(Integer.valueOf(port));
               } catch (NumberFormatException ex) {
                  log.error("Failed to parse edgeGateway/port from LCM spec file.");
               }
            }

            // If both fqdn and managementIp are empty, endpointHost keeps its previous value.
            if (StringUtils.isNotEmpty(fqdn)) {
               setEndpointHost(fqdn);
            } else if (StringUtils.isNotEmpty(managementIp)) {
               setEndpointHost(managementIp);
            }

            // The identity and pairing fields are committed only here, after every required check
            // above has passed.
            setEdgeId(edgeId);
            setTemplateId(dTemplateId);
            setVmId(vmId);
            setIdentity(agentId);
            setShortIdentity(shortagentId);
            setOtpUrl(url);
            setOtp(oneTimePassword);
         } catch (Exception e) {
            // Covers file read errors and JSON parse errors; the message is appended without a
            // separator.
            log.error("Failed to read LCM spec file" + e.getMessage());
            return false;
         }
      } else {
         return false;
      }

      return true;
   }

}
