package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.JsonUtil;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class VipaMessage.
 */
public abstract class VipaMessage {
   private final static Logger logger            = Logger.getLogger(VipaMessage.class);
 
   /*
    * The type of VIPA message.
    */
   protected final String      messageType;

   /** Key of the VIPA payload */
   protected static final String VIPA_PAYLOAD = "Vipa";
   /** VIPA protocol version header flag */
   protected static final String VIPA_PROTOCOL_VERSION_HDR = "protocolVersion";
   /** VIPA protocol version */
   protected static final String VIPA_PROTOCOL_VERSION = "1";

   /*
    * VIPA protocol version. Internal use only (populatd by Vipa during unpack).
    */
   protected String            protocolVersion;
   
   /**
    * Instantiates a new vipa message.
    *
    * @param messageType the message type. Used by client to dispatch to processing routine.
    */
   protected VipaMessage(String messageType) {
      this.messageType = messageType;
      // Defaults to the current version. unpackNatterHeaders replaces it with the received header.
      this.protocolVersion = VIPA_PROTOCOL_VERSION;
   }
   
   /**
    * Gets the message type.
    *
    * @return the message type
    */
   public String getMessageType() {
      return messageType;
   }

   /**
    * Returns a NatterMessage that encapsulates the Vipa message
    * @return the Natter message
    * @throws VipaException 
    */
   public NatterMessage toNatterMessage() throws VipaException {
      // All body fields travel as one JSON string under VIPA_PAYLOAD.
      Map<String, String> updateHeaders = packNatterHeaders();
      Map<String, Object> body = packVipaBody();
      Map<String, String> vipaBody = new HashMap<>();
      vipaBody.put(VIPA_PAYLOAD, serializePayload(body));
      NatterMessage natterMessage = new NatterMessage(updateHeaders, vipaBody);
      return natterMessage;
   }

   /**
    * Create a VipaMessage from a NatterMessage
    * @param natterMessage the Natter message to unpack
    * @return this message
    * @throws VipaException 
    */
   @SuppressWarnings("unchecked")
   public VipaMessage fromNatterMessage(NatterMessage natterMessage) throws VipaException {
      // Headers are checked first, so a missing or mismatched version throws before the body is
      // parsed.
      unpackNatterHeaders(natterMessage.getHeaders());  
      Map<String, Object> body = null;
      Map<String, String> vipaBody = natterMessage.getBody();
      // Without a VIPA_PAYLOAD entry, the raw body map is used as the fields. Every value is then
      // a String.
      if (vipaBody.containsKey(VIPA_PAYLOAD)) {
         String jsonPayload = vipaBody.get(VIPA_PAYLOAD);
         body = deserializePayload(jsonPayload);
      }else {
         // The wildcard cast lets the string map be viewed as a map of objects. The map is not
         // copied.
         body = (Map<String, Object>) (Map<?, ?>) vipaBody;
      }
      unpackVipaBody(body);         
      return this;
   }
   
   protected String serializePayload(Map<String, Object> body) throws VipaException {
      String json = JsonUtil.toJson(body);
      return json;
   }
   
   protected Map<String, Object> deserializePayload(String jsonPayload) throws VipaException {
      Map<String, Object> body = null;
      body = JsonUtil.fromJson(jsonPayload, Map.class);
      return body;
   }

   /**
    * Pack Natter headers with headers specific to Vipa message
    * @return the headers
    */
   protected Map<String, String> packNatterHeaders() {
      Map<String, String> updateHeaders = new HashMap<String, String>();
      // UpdateClusterVipaReply reads this "type" header when it reports a faulted request.
      updateHeaders.put("type", getMessageType()); // Message type
      updateHeaders.put(VIPA_PROTOCOL_VERSION_HDR, VIPA_PROTOCOL_VERSION);
      return updateHeaders;
   }
   
   /**
    * Unpack header parameters from a NatterMessage
    * @param headers the Natter headers
    * @throws VipaException 
    */
   protected void unpackNatterHeaders(Map<String, String> headers) throws VipaException {
      this.protocolVersion = headers.get(VIPA_PROTOCOL_VERSION_HDR);
      
      // Validate.
      if (null == this.protocolVersion) {
         logger.error("LMV: Unable to determine Vipa protocol version. Missing " + VIPA_PROTOCOL_VERSION_HDR + " header");
         throw new VipaException("Missing " + VIPA_PROTOCOL_VERSION_HDR + " header");
      }   
      
      // The comparison ignores case, and only version "1" is accepted.
      if (!VIPA_PROTOCOL_VERSION.equalsIgnoreCase(this.protocolVersion)) {
         logger.error("LMV: Mismatching Vipa protocol version: " +  this.protocolVersion);
         throw new VipaException("Mismatching Vipa protocol version: " + this.protocolVersion);
      }      
   }

   /** 
    * Pack Vipa message specific parameters
    * 
    * @return the body fields
    */
   protected abstract Map<String, Object> packVipaBody();
   
   /**
    * Unpack Vipa message specific parameters
    * @param body the body fields
    * @throws VipaException 
    */
   protected abstract void unpackVipaBody(Map<String, Object> body) throws VipaException ;
}
