package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulation of the result of a digest runtime info operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestRuntimeInfoResult", propOrder = {
    "runtimeInfo"
})
public class CbrcDigestRuntimeInfoResult
   extends CbrcDigestOperationResult
   implements Serializable
{

   // Not marked required, so getRuntimeInfo may return null; check it, and the inherited fault,
   // before reading inUse.
   protected CbrcDigestRuntimeInfo runtimeInfo;

   /**
    * Runtime information for the device.
    * 
    * @return
    *     possible object is
    *     {@link CbrcDigestRuntimeInfo }
    *     
    */
   public CbrcDigestRuntimeInfo getRuntimeInfo() {
      return runtimeInfo;
   }

   /**
    * Sets the value of the runtimeInfo property.
    * 
    * @param value
    *     allowed object is
    *     {@link CbrcDigestRuntimeInfo }
    *     
    */
   public void setRuntimeInfo(CbrcDigestRuntimeInfo value) {
      this.runtimeInfo = value;
   }

}
