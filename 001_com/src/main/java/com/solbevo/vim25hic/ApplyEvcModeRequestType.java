package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ApplyEvcModeRequestType complex type.</p>
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * 
 * <pre>
 * &lt;complexType name="ApplyEvcModeRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="ManagedObjectReference"/>
 *         &lt;element name="evcMode" type="EVCMode" minOccurs="0"/>
 *         &lt;element name="ignoreVmEvcAdmissionFaults" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplyEvcModeRequestType", propOrder = {
    "_this",
    "evcMode",
    "ignoreVmEvcAdmissionFaults"
})
public class ApplyEvcModeRequestType implements Serializable {

    // Elements are written in propOrder sequence, and propOrder must name these fields exactly:
    // renaming one without updating it makes JAXB context creation fail. required = true marks
    // _this as mandatory in the schema, but nothing here stops it being null, so set it before
    // sending.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Optional in the schema (minOccurs 0): when left null, the element is omitted from the
    // message.
    protected EVCMode evcMode;
    // Primitive, so it is always written and goes out as false when never set; "absent" cannot be
    // expressed.
    protected boolean ignoreVmEvcAdmissionFaults;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the evcMode property.
     * 
     * @return
     *     possible object is
     *     {@link EVCMode }
     *     
     */
    public EVCMode getEvcMode() {
        return evcMode;
    }

    /**
     * Sets the value of the evcMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link EVCMode }
     *     
     */
    public void setEvcMode(EVCMode value) {
        this.evcMode = value;
    }

    /**
     * Gets the value of the ignoreVmEvcAdmissionFaults property.
     * 
     */
    public boolean isIgnoreVmEvcAdmissionFaults() {
        return ignoreVmEvcAdmissionFaults;
    }

    /**
     * Sets the value of the ignoreVmEvcAdmissionFaults property.
     * 
     */
    public void setIgnoreVmEvcAdmissionFaults(boolean value) {
        this.ignoreVmEvcAdmissionFaults = value;
    }

}
