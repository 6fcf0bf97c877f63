package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DesiredSoftwareSpec complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DesiredSoftwareSpec"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="baseImageSpec" type="{urn:vim25}DesiredSoftwareSpecBaseImageSpec"/&gt;
 *         &lt;element name="vendorAddOnSpec" type="{urn:vim25}DesiredSoftwareSpecVendorAddOnSpec" minOccurs="0"/&gt;
 *         &lt;element name="components" type="{urn:vim25}DesiredSoftwareSpecComponentSpec" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DesiredSoftwareSpec", propOrder = {"baseImageSpec", "vendorAddOnSpec", "components"})
public class DesiredSoftwareSpec extends DynamicData implements Serializable {

    // Elements are written after the inherited DynamicData content, in propOrder order:
    // baseImageSpec, vendorAddOnSpec, components. A new field must be added to propOrder too, or
    // the JAXB context fails to build. baseImageSpec is the only required one, and its setter
    // still accepts null.
    @XmlElement(required = true)
    protected DesiredSoftwareSpecBaseImageSpec baseImageSpec;
    // Optional: a null value means the element is omitted on output, and reading a message without
    // it leaves this null.
    protected DesiredSoftwareSpecVendorAddOnSpec vendorAddOnSpec;
    protected List<DesiredSoftwareSpecComponentSpec> components;

    /**
     * Gets the value of the baseImageSpec property.
     * 
     * @return
     *     possible object is
     *     {@link DesiredSoftwareSpecBaseImageSpec }
     *     
     */
    public DesiredSoftwareSpecBaseImageSpec getBaseImageSpec() {
        return baseImageSpec;
    }

    /**
     * Sets the value of the baseImageSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link DesiredSoftwareSpecBaseImageSpec }
     *     
     */
    public void setBaseImageSpec(DesiredSoftwareSpecBaseImageSpec value) {
        this.baseImageSpec = value;
    }

    /**
     * Gets the value of the vendorAddOnSpec property.
     * 
     * @return
     *     possible object is
     *     {@link DesiredSoftwareSpecVendorAddOnSpec }
     *     
     */
    public DesiredSoftwareSpecVendorAddOnSpec getVendorAddOnSpec() {
        return vendorAddOnSpec;
    }

    /**
     * Sets the value of the vendorAddOnSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link DesiredSoftwareSpecVendorAddOnSpec }
     *     
     */
    public void setVendorAddOnSpec(DesiredSoftwareSpecVendorAddOnSpec value) {
        this.vendorAddOnSpec = value;
    }

    /**
     * Gets the value of the components property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the components property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getComponents().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DesiredSoftwareSpecComponentSpec }
     * 
     * 
     * @return
     *     The value of the components property.
     */
    public List<DesiredSoftwareSpecComponentSpec> getComponents() {
        // Lazily created, so callers never get null, and there is no setter; add, remove or clear
        // entries on the returned list. An empty list writes no components elements, matching
        // minOccurs 0.
        if (components == null) {
            components = new ArrayList<DesiredSoftwareSpecComponentSpec>();
        }
        return this.components;
    }

}
