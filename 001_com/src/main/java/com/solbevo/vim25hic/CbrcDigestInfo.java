package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulation of digest status of a vDisk.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbrcDigestInfo", propOrder = {
    "digestVersion",
    "digestBlockSize",
    "numberHashes",
    "numberValidHashes",
    "partitionOffsetEnabled",
    "hashCollisionDetectionEnabled",
    "hashKeyLength",
    "journalCoverageArea",
    "baseDiskCid",
    "baseDiskPath",
    "baseDigestPath",
    "recomputeNeeded"
})
public class CbrcDigestInfo
   extends DynamicData
   implements Serializable
{

   // Every int and boolean field here is primitive. An absent element unmarshals to 0 or false,
   // and every field is always written out, so an unset value looks the same as a real zero or
   // false.
   protected int digestVersion;
   protected int digestBlockSize;
   protected int numberHashes;
   // Stored independently of numberHashes; nothing in this class keeps the valid count at or below
   // the total, so readers should not assume that relation.
   protected int numberValidHashes;
   // Both flags read as false when the element is absent, the same as an explicit disable.
   protected boolean partitionOffsetEnabled;
   protected boolean hashCollisionDetectionEnabled;
   // Setters store every value as given; no range check is made, so zero or negative values pass
   // through unchanged.
   protected int hashKeyLength;
   protected int journalCoverageArea;
   protected int baseDiskCid;
   // Both path strings are mandatory in the schema, yet their setters accept null; set them before
   // marshalling or the output will lack a required element.
   @XmlElement(required = true)
   protected String baseDiskPath;
   @XmlElement(required = true)
   protected String baseDigestPath;
   // An omitted element leaves this false, the same as an explicit statement that no recompute is
   // needed.
   protected boolean recomputeNeeded;

   /**
    * Version of digest information.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getDigestVersion() {
      return digestVersion;
   }

   /**
    * Sets the value of the digestVersion property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setDigestVersion(int value) {
      this.digestVersion = value;
   }

   /**
    * Block size used for digest calculation.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getDigestBlockSize() {
      return digestBlockSize;
   }

   /**
    * Sets the value of the digestBlockSize property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setDigestBlockSize(int value) {
      this.digestBlockSize = value;
   }

   /**
    * Number of digest hashes computed for the vDisk.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getNumberHashes() {
      return numberHashes;
   }

   /**
    * Sets the value of the numberHashes property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setNumberHashes(int value) {
      this.numberHashes = value;
   }

   /**
    * Number of currently valid digest hashes for the vDisk.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getNumberValidHashes() {
      return numberValidHashes;
   }

   /**
    * Sets the value of the numberValidHashes property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setNumberValidHashes(int value) {
      this.numberValidHashes = value;
   }

   /**
    * Whether the partition offset is enabled.
    * 
    * @return
    *     possible object is
    *     {@link Boolean }
    *     
    */
   public boolean isPartitionOffsetEnabled() {
      return partitionOffsetEnabled;
   }

   /**
    * Sets the value of the partitionOffsetEnabled property.
    * 
    * @param value
    *     allowed object is
    *     {@link Boolean }
    *     
    */
   public void setPartitionOffsetEnabled(boolean value) {
      this.partitionOffsetEnabled = value;
   }

   /**
    * Whether hash collision detection is enabled.
    * 
    * @return
    *     possible object is
    *     {@link Boolean }
    *     
    */
   public boolean isHashCollisionDetectionEnabled() {
      return hashCollisionDetectionEnabled;
   }

   /**
    * Sets the value of the hashCollisionDetectionEnabled property.
    * 
    * @param value
    *     allowed object is
    *     {@link Boolean }
    *     
    */
   public void setHashCollisionDetectionEnabled(boolean value) {
      this.hashCollisionDetectionEnabled = value;
   }

   /**
    * Length of hash keys used for digesting.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getHashKeyLength() {
      return hashKeyLength;
   }

   /**
    * Sets the value of the hashKeyLength property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setHashKeyLength(int value) {
      this.hashKeyLength = value;
   }

   /**
    * Amount of the virtual disk covered by digest journal entries.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getJournalCoverageArea() {
      return journalCoverageArea;
   }

   /**
    * Sets the value of the journalCoverageArea property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setJournalCoverageArea(int value) {
      this.journalCoverageArea = value;
   }

   /**
    * Content ID (CID) of the base virtual disk.
    * 
    * @return
    *     possible object is
    *     {@link Integer }
    *     
    */
   public int getBaseDiskCid() {
      return baseDiskCid;
   }

   /**
    * Sets the value of the baseDiskCid property.
    * 
    * @param value
    *     allowed object is
    *     {@link Integer }
    *     
    */
   public void setBaseDiskCid(int value) {
      this.baseDiskCid = value;
   }

   /**
    * Path of the base virtual disk file.
    * 
    * @return
    *     possible object is
    *     {@link String }
    *     
    */
   public String getBaseDiskPath() {
      return baseDiskPath;
   }

   /**
    * Sets the value of the baseDiskPath property.
    * 
    * @param value
    *     allowed object is
    *     {@link String }
    *     
    */
   public void setBaseDiskPath(String value) {
      this.baseDiskPath = value;
   }

   /**
    * Path of the file containing digest hashes of the base disk.
    * 
    * @return
    *     possible object is
    *     {@link String }
    *     
    */
   public String getBaseDigestPath() {
      return baseDigestPath;
   }

   /**
    * Sets the value of the baseDigestPath property.
    * 
    * @param value
    *     allowed object is
    *     {@link String }
    *     
    */
   public void setBaseDigestPath(String value) {
      this.baseDigestPath = value;
   }

   /**
    * Whether hashes must be recomputed.
    * 
    * @return
    *     possible object is
    *     {@link Boolean }
    *     
    */
   public boolean isRecomputeNeeded() {
      return recomputeNeeded;
   }

   /**
    * Sets the value of the recomputeNeeded property.
    * 
    * @param value
    *     allowed object is
    *     {@link Boolean }
    *     
    */
   public void setRecomputeNeeded(boolean value) {
      this.recomputeNeeded = value;
   }

}
