/*
 * Root element ShrinkVirtualDisk_TaskResponse with one required returnval child of type
 * ManagedObjectReference. Because the class name leaves out the underscore, the XML element name
 * is taken from the annotation rather than from the class.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "",
   propOrder = {"returnval"}
)
@XmlRootElement(
   name = "ShrinkVirtualDisk_TaskResponse"
)
public class ShrinkVirtualDiskTaskResponse implements Serializable {
   @XmlElement(
      required = true
   )
   protected ManagedObjectReference returnval;

   public ManagedObjectReference getReturnval() {
      return this.returnval;
   }

   public void setReturnval(ManagedObjectReference value) {
      this.returnval = value;
   }
}
