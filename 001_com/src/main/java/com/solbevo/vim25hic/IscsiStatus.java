package com.solbevo.vim25hic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IscsiStatus complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="IscsiStatus">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="reason" type="{urn:internalvim25}LocalizedMethodFault" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "IscsiStatus",
   propOrder = {"reason"})
public class IscsiStatus extends DynamicData implements java.io.Serializable {

   // Stays null until getReason is called. With field access declared on the class, JAXB fills it
   // directly when reading.
   protected List<com.solbevo.vim25hic.LocalizedMethodFault> reason;

   /**
    * Gets the value of the reason property.
    *
    * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
    * modification you make to the returned list will be present inside the JAXB object. This is why
    * there is not a <CODE>set</CODE> method for the reason property.
    *
    * <p>For example, to add a new item, do as follows:
    *
    * <pre>
    *    getReason().add(newItem);
    * </pre>
    *
    * <p>Objects of the following type(s) are allowed in the list {@link LocalizedMethodFault }
    */
   public List<com.solbevo.vim25hic.LocalizedMethodFault> getReason() {
      // Created lazily so callers can add to it directly. There is no setter, so this list is the
      // only way to supply reasons.
      if (reason == null) {
         reason = new ArrayList<com.solbevo.vim25hic.LocalizedMethodFault>();
      }
      return this.reason;
   }
}
