/*
 * JAXB bean for ShrinkDiskRequestType: a required _this reference followed by zero or more diskIds
 * elements.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "ShrinkDiskRequestType",
   propOrder = {"_this", "diskIds"}
)
public class ShrinkDiskRequestType implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference _this;
   // type = Integer.class tells JAXB the element type of the generic list, so each entry is
   // marshalled as an integer element.
   @XmlElement(
      type = Integer.class
   )
   protected List<Integer> diskIds;

   public ManagedObjectReference getThis() {
      return this._this;
   }

   public void setThis(ManagedObjectReference value) {
      this._this = value;
   }

   // Creates the list on first call and never returns null; with no setter, callers add ids to
   // this live list, and an empty list writes no diskIds elements.
   public List<Integer> getDiskIds() {
      if (this.diskIds == null) {
         this.diskIds = new ArrayList();
      }

      return this.diskIds;
   }
}
