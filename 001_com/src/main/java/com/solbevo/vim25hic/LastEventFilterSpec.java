package com.solbevo.vim25hic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LastEventFilterSpec complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LastEventFilterSpec">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="entity" type="{urn:internalvim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LastEventFilterSpec",
   propOrder = {"entity", "type"})
public class LastEventFilterSpec extends DynamicData implements java.io.Serializable {

   // Both lists start null and are built on first get. Neither has a setter, so callers fill them
   // through the getters.
   protected List<ManagedObjectReference> entity;
   // Written in propOrder order: all entity elements come before any type elements.
   protected List<String> type;
    
   /**
    * Gets the value of the entity property.
    *
    * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
    * modification you make to the returned list will be present inside the JAXB object. This is why
    * there is not a <CODE>set</CODE> method for the entity property.
    *
    * <p>For example, to add a new item, do as follows:
    *
    * <pre>
    *    getEntity().add(newItem);
    * </pre>
    *
    * <p>Objects of the following type(s) are allowed in the list {@link ManagedObjectReference }
    */
   public List<ManagedObjectReference> getEntity() {
      // An empty list and a null one both write nothing, so an untouched filter sends neither
      // element.
      if (entity == null) {
         entity = new ArrayList<ManagedObjectReference>();
      }
      return this.entity;
    }

   /**
    * Gets the value of the type property.
    *
    * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any
    * modification you make to the returned list will be present inside the JAXB object. This is why
    * there is not a <CODE>set</CODE> method for the type property.
    *
    * <p>For example, to add a new item, do as follows:
    *
    * <pre>
    *    getType().add(newItem);
    * </pre>
    *
    * <p>Objects of the following type(s) are allowed in the list {@link String }
    */
   public List<String> getType() {
      // Created lazily, as in getEntity. The returned list is live, not a copy.
      if (type == null) {
         type = new ArrayList<String>();
      }
      return this.type;
    }

}
