/*
 * Holds one named, typed attribute and renders it as an Attribute XML element whose type attribute
 * is the enum's wire name.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11Attribute
{
   /**
    * Each constant's toString gives the name written to the type attribute: bool, ulong, string or
    * base64.
    */
   public static enum Pkcs11AttributeType
   {
      PKCS11ATTRTYPE_BOOL("bool"), PKCS11ATTRTYPE_ULONG("ulong"), PKCS11ATTRTYPE_STRING(
            "string"), PKCS11ATTRTYPE_ENCODED("base64");

      private Pkcs11AttributeType(String typeName)
      {
         this.typeName = typeName;
      }

      @Override
      public String toString()
      {
         return typeName;
      }

      private String typeName;
   }

   public Pkcs11Attribute(String attrName, Pkcs11AttributeType attrType)
         throws Exception
   {
      name = attrName;
      type = attrType;
   }

   public String getName()
   {
      return name;
   }

   public Pkcs11AttributeType getType()
   {
      return type;
   }

   public void setValue(boolean value)
   {
      bValue = value;
   }

   public void setValue(int value)
   {
      iValue = value;
   }

   public void setValue(String value)
   {
      sValue = value;
   }

   /**
    * Picks the stored value by type: bool and ulong use bValue and iValue, while string and base64
    * both fall to sValue. Only the setter matching the type matters; an unset bool or ulong
    * renders as false or 0.
    */
   public Element toXml()
   {
      Element element = DocumentHelper.createElement("Attribute");
      element.addAttribute("name", name);
      element.addAttribute("type", type.toString());
      switch (type)
      {
      case PKCS11ATTRTYPE_BOOL:
         element.setText(String.valueOf(bValue));
         break;
      case PKCS11ATTRTYPE_ULONG:
         element.setText(String.valueOf(iValue));
         break;
      default:
         element.setText(sValue);
         break;
      }
      return element;
   }

   private String name;
   private Pkcs11AttributeType type;
   private boolean bValue;
   private int iValue;
   private String sValue;
}
