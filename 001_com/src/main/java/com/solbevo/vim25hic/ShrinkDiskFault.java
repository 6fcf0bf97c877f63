/*
 * Fault bean ShrinkDiskFault, which extends VimFault with one optional disk identifier.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "ShrinkDiskFault",
   propOrder = {"diskId"}
)
public class ShrinkDiskFault extends VimFault implements Serializable {
   // Boxed Integer rather than int, so a null diskId is left out of the XML instead of being sent
   // as 0.
   protected Integer diskId;

   public Integer getDiskId() {
      return this.diskId;
   }

   public void setDiskId(Integer value) {
      this.diskId = value;
   }
}
