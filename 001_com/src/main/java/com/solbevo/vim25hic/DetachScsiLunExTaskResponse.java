/*
 * Root element DetachScsiLunEx_TaskResponse, whose anonymous type wraps a single managed object
 * reference named returnval. Field access means the getter and setter play no part in marshalling.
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
   name = "DetachScsiLunEx_TaskResponse"
)
public class DetachScsiLunExTaskResponse implements Serializable {
   // Required in the schema; a missing element leaves the field null.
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
