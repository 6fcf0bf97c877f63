package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulation of the result of a digest info operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestInfoResult", propOrder = {
    "info"
})
public class CbrcDigestInfoResult
   extends CbrcDigestOperationResult
   implements Serializable
{

   // Not marked required, unlike the inherited spec, so getInfo may return null; check it and the
   // inherited fault before reading digest details.
   protected CbrcDigestInfo info;

   /**
    * Digest information.
    * 
    * @return
    *     possible object is
    *     {@link CbrcDigestInfo }
    *     
    */
   public CbrcDigestInfo getInfo() {
      return info;
   }

   /**
    * Sets the value of the info property.
    * 
    * @param value
    *     allowed object is
    *     {@link CbrcDigestInfo }
    *     
    */
   public void setInfo(CbrcDigestInfo value) {
      this.info = value;
   }

}
