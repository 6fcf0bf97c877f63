/*
 * Groups a list of attributes under a numeric handle and renders them as an Object element with an
 * Attributes child.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11Object
{
   public Pkcs11Object(List<Pkcs11Attribute> attrs) throws Exception
   {
      // Handles come from a static counter that starts at 1 and is shared by all instances, so
      // each new object gets the next number, even one rebuilt for a later request.
      id = count.getAndIncrement();
      attributes = attrs;
   }

   public Element toXml()
   {
      Element objElement = DocumentHelper.createElement("Object");
      objElement.addAttribute("handle", String.valueOf(id));
      Element attrsElement = DocumentHelper.createElement("Attributes");

      for (Pkcs11Attribute attr : attributes)
      {
         attrsElement.add(attr.toXml());
      }

      objElement.add(attrsElement);
      return objElement;
   }

   public int getId()
   {
      return id;
   }

   private static final int objectId = 1;

   private static AtomicInteger count = new AtomicInteger(objectId);

   private int id = objectId;
   private List<Pkcs11Attribute> attributes;
}
