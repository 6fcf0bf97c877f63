/*
 * Sign request carrying the data to sign, the private key handle and the mechanism name, read from
 * the EncodedData, PrivateKey and Mechanism children.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11SignRequest extends Pkcs11Message
{
   private static Logger log = Logger.getLogger(Pkcs11SignRequest.class);

   Pkcs11SignRequest(Element element) throws Exception
   {
      super(element);
      parseXmlData(element);
   }

   /**
    * Checks fields in order and stops at the first failure, returning false after a log line:
    * wrong root name, empty data, negative key handle, empty mechanism. Fields after the failing
    * one keep their defaults, null or 0.
    */
   public boolean parseXmlData(Element element) throws Exception
   {
      String name = XmlUtils.getElementName(element);
      if (!"SignRequest".equalsIgnoreCase(name))
      {
         log.error("The pkcs11 sign request type " + name + " is invaild.");
         return false;
      }

      encodedData = XmlUtils.getTextValue(element, "EncodedData");
      if (encodedData == null || encodedData.isEmpty())
      {
         log.error("The data of pkcs11 sign request is empty.");
         return false;
      }

      keyHandle = XmlUtils.getIntValue(element, "PrivateKey");
      if (keyHandle < 0)
      {
         log.error("The private key of pkcs11 sign request is invaild.");
         return false;
      }

      mechanism = XmlUtils.getTextValue(element, "Mechanism");
      if (mechanism == null || mechanism.isEmpty())
      {
         log.error("The mechanism of pkcs11 sign request is empty.");
         return false;
      }

      return true;
   }

   public String getMechanism()
   {
      return mechanism; 
   }

   /**
    * Returns the EncodedData text as received, with no decoding.
    */
   public String getRawBuf()
   {
      return encodedData;
   }

   public int getKeyHandle()
   {
      return keyHandle;
   }

   @Override
   public String toLogString()
   {
      String logString = " keyHandle:" + keyHandle + " mechanism:" + mechanism;
      return super.toLogString() + logString;
   }

   private String encodedData;
   private int keyHandle;
   private String mechanism;
}
