/*
 * Adds a required controller string to the fields inherited from DeviceNotSupported, bound as the
 * XML type DeviceControllerNotSupported.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DeviceControllerNotSupported",
   propOrder = {"controller"}
)
public class DeviceControllerNotSupported extends DeviceNotSupported implements Serializable {
   // Written after the inherited elements; setController stores null without complaint.
   @XmlElement(required = true)
   protected String controller;

   public String getController() {
      return this.controller;
   }

   public void setController(String value) {
      this.controller = value;
   }
}
