package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplicationInfoDiskSettings complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplicationInfoDiskSettings"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:internalvim25}DynamicData"&gt;
 * &lt;sequence&gt;
 * &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 * &lt;element name="diskReplicationId" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationInfoDiskSettings", propOrder = { "key",
    "diskReplicationId" })
public class ReplicationInfoDiskSettings extends DynamicData implements
    Serializable {

   // A primitive int because the element is required. An unset key marshals as 0, so 0 cannot be
   // told apart from "never set".
   protected int     key;
   // Required by the schema, but a null diskReplicationId is not rejected in this class.
   @XmlElement(required = true)
   protected String  diskReplicationId;

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public String getDiskReplicationId() {
      return diskReplicationId;
   }

   public void setDiskReplicationId(String value) {
      this.diskReplicationId = value;
   }

}
