package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "LibraryOperation",
   propOrder = {"details"})
public class LibraryOperation extends LibraryFault implements java.io.Serializable {

   // Required by the schema, yet the setter accepts null, and the field stays null if the element
   // was absent.
   @XmlElement(required = true)
   protected LocalizableMessage details;

   /**
    * Gets the value of the details property.
    *
    * @return possible object is {@link LocalizableMessage }
    */
   public LocalizableMessage getDetails() {
      return details;
    }

   /**
    * Sets the value of the details property.
    *
    * @param value allowed object is {@link LocalizableMessage }
    */
   public void setDetails(LocalizableMessage value) {
      this.details = value;
    }
}
