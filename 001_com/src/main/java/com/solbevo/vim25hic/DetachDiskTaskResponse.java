/*
 * Root element DetachDisk_TaskResponse, whose anonymous type holds one managed object reference in
 * returnval. JAXB binds the field directly, so the accessors are for Java callers.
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
   name = "DetachDisk_TaskResponse"
)
public class DetachDiskTaskResponse implements Serializable {
   // Required for the schema only; an absent element leaves this null after unmarshalling.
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
