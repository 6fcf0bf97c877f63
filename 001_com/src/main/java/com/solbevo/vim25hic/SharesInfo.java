/*
 * JAXB bean SharesInfo, which extends DynamicData with a share count and a level, written in that
 * order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "SharesInfo",
   propOrder = {"shares", "level"}
)
public class SharesInfo extends DynamicData implements Serializable {
   // A primitive int, so it is always marshalled and defaults to 0 when never set.
   protected int shares;
   @XmlElement(
      required = true
   )
   @XmlSchemaType(
      name = "string"
   )
   protected SharesLevel level;

   public int getShares() {
      return this.shares;
   }

   public void setShares(int value) {
      this.shares = value;
   }

   public SharesLevel getLevel() {
      return this.level;
   }

   public void setLevel(SharesLevel value) {
      this.level = value;
   }
}
