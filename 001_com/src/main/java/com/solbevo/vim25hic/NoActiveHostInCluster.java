package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NoActiveHostInCluster complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="NoActiveHostInCluster">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}InvalidState">
 *       &lt;sequence>
 *         &lt;element name="computeResource" type="{urn:internalvim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoActiveHostInCluster", propOrder = {
    "computeResource"
})
public class NoActiveHostInCluster
    extends InvalidState
    implements Serializable
{

    // Bound by field access, so the field name gives the element name "computeResource" and must
    // stay in step with propOrder. This element comes after those inherited from InvalidState.
    @XmlElement(required = true)
    protected ManagedObjectReference computeResource;

    /**
     * Gets the value of the computeResource property.
     *
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *
     */
    public ManagedObjectReference getComputeResource() {
        return computeResource;
    }

    /**
     * Sets the value of the computeResource property.
     *
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *
     */
    public void setComputeResource(ManagedObjectReference value) {
        // Accepts null without a check, although the schema marks the element required.
        this.computeResource = value;
    }

}
