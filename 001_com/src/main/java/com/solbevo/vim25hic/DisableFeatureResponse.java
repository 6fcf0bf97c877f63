/*
 * Root element DisableFeatureResponse, whose anonymous type carries one boolean result in
 * returnval. JAXB binds the field directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "",
   propOrder = {"returnval"}
)
@XmlRootElement(
   name = "DisableFeatureResponse"
)
public class DisableFeatureResponse implements Serializable {
   // A primitive, so it can never be null; it stays false until set or filled from XML.
   protected boolean returnval;

   // Named isReturnval, following the JavaBean convention for boolean getters.
   public boolean isReturnval() {
      return this.returnval;
   }

   public void setReturnval(boolean value) {
      this.returnval = value;
   }
}
