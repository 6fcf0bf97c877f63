/*
 * Adds a required backing string to the fields inherited from DeviceNotSupported under the XML
 * type DeviceBackingNotSupported. The @XmlSeeAlso entry makes the three listed subclasses known
 * wherever this class is bound.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DeviceBackingNotSupported",
   propOrder = {"backing"}
)
@XmlSeeAlso({DVPortNotSupported.class, UnusedVirtualDiskBlocksNotScrubbed.class, VirtualDiskBlocksNotFullyProvisioned.class})
public class DeviceBackingNotSupported extends DeviceNotSupported implements Serializable {
   // Placed after any inherited elements; the required flag is schema-only and setBacking accepts
   // null.
   @XmlElement(required = true)
   protected String backing;

   public String getBacking() {
      return this.backing;
   }

   public void setBacking(String value) {
      this.backing = value;
   }
}
