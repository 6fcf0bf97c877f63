package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every bound field; a field added without an entry here makes JAXB reject the
 * class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsWorkloadCharacterization", propOrder = {
    "key",
    "outstandingIo",
    "ioSize",
    "readPercent",
    "randomPercent"
})
public class DrsWorkloadCharacterization
    extends DynamicData
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference key;
    // Primitive doubles start at 0.0 and are always written, so an unset metric cannot be told
    // apart from a measured zero.
    protected double outstandingIo;
    protected double ioSize;
    // Nothing here limits the percent fields to 0 through 100; values pass through exactly as set.
    protected double readPercent;
    protected double randomPercent;

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setKey(ManagedObjectReference value) {
        this.key = value;
    }

    /**
     * Gets the value of the outstandingIo property.
     * 
     */
    public double getOutstandingIo() {
        return outstandingIo;
    }

    /**
     * Sets the value of the outstandingIo property.
     * 
     */
    public void setOutstandingIo(double value) {
        this.outstandingIo = value;
    }

    /**
     * Gets the value of the ioSize property.
     * 
     */
    public double getIoSize() {
        return ioSize;
    }

    /**
     * Sets the value of the ioSize property.
     * 
     */
    public void setIoSize(double value) {
        this.ioSize = value;
    }

    /**
     * Gets the value of the readPercent property.
     * 
     */
    public double getReadPercent() {
        return readPercent;
    }

    /**
     * Sets the value of the readPercent property.
     * 
     */
    public void setReadPercent(double value) {
        this.readPercent = value;
    }

    /**
     * Gets the value of the randomPercent property.
     * 
     */
    public double getRandomPercent() {
        return randomPercent;
    }

    /**
     * Sets the value of the randomPercent property.
     * 
     */
    public void setRandomPercent(double value) {
        this.randomPercent = value;
    }

}
