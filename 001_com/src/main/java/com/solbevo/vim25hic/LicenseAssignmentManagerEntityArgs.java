package com.solbevo.vim25hic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LicenseAssignmentManagerEntityArgs",
   propOrder = {"entityId", "args"})
public class LicenseAssignmentManagerEntityArgs extends DynamicData implements java.io.Serializable {

   // Required by the schema, but the setter accepts null, and JAXB leaves it null when the element
   // is absent.
   @XmlElement(required = true)
   protected String entityId;

   // Required in the schema, but the list starts null, and an empty list writes no args elements.
   @XmlElement(required = true)
   protected List<com.solbevo.vim25hic.KeyAnyValue> args;

   /**
    * Gets the value of the entityId property.
    *
    * @return possible object is {@link String }
    */
   public String getEntityId() {
      return entityId;
   }

   /**
    * Sets the value of the entityId property.
    *
    * @param value allowed object is {@link String }
    */
   public void setEntityId(String value) {
      this.entityId = value;
   }

   /**
    * Gets the value of the args property.
    *
    * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
    * modification you make to the returned list will be present inside the JAXB object. This is why
    * there is not a <CODE>set</CODE> method for the args property.
    *
    * <p>For example, to add a new item, do as follows:
    *
    * <pre>
    *    getArgs().add(newItem);
    * </pre>
    *
    * <p>Objects of the following type(s) are allowed in the list {@link KeyAnyValue }
    */
   public List<com.solbevo.vim25hic.KeyAnyValue> getArgs() {
      // Created on first call, so the getter never returns null. With no setter, entries are added
      // through this list.
      if (args == null) {
         args = new ArrayList<com.solbevo.vim25hic.KeyAnyValue>();
      }
      return this.args;
   }
}
