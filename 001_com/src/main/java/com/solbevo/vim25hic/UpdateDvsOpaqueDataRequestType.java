package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateDvsOpaqueDataRequestType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UpdateDvsOpaqueDataRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="selectionSet" type="{urn:vim25}SelectionSet" maxOccurs="unbounded"/>
 *         &lt;element name="opaqueDataSpec" type="{urn:vim25}DVSOpaqueDataConfigSpec" maxOccurs="unbounded"/>
 *         &lt;element name="isRuntime" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateDvsOpaqueDataRequestType", propOrder = {
        "_this",
        "selectionSet",
        "opaqueDataSpec",
        "isRuntime"
})
public class UpdateDvsOpaqueDataRequestType implements Serializable {

    // Field access binds this field directly, so the XML element is named _this after the field
    // and renaming it changes the wire format. The required flag shapes the schema only; a null
    // value is not rejected unless the marshaller has a schema set.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected List<SelectionSet> selectionSet;
    // The schema requires at least one item in each list above, yet an empty list is accepted and
    // written as no elements. This list holds DVSOpaqueDataConfigSpec, while the Ex request type
    // holds DVSOpaqueConfigSpec, so the two are not interchangeable.
    @XmlElement(required = true)
    protected List<DVSOpaqueDataConfigSpec> opaqueDataSpec;
    // This is a primitive, so it defaults to false and is always written. An absent element and an
    // explicit false cannot be told apart after unmarshalling.
    protected boolean isRuntime;

    /**
     * Gets the value of the this property.
     *
     * @return possible object is {@link ManagedObjectReference }
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     *
     * @param value allowed object is {@link ManagedObjectReference }
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the selectionSet property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the selectionSet property.
     * <p/>
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSelectionSet().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SelectionSet }
     */
    public List<SelectionSet> getSelectionSet() {
        // The list is created on first access, so the getter never returns null. Until then the
        // field stays null, and a null field marshals the same as an empty list.
        if (selectionSet == null) {
            selectionSet = new ArrayList<SelectionSet>();
        }
        return this.selectionSet;
    }

    /**
     * Gets the value of the opaqueDataSpec property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the opaqueDataSpec property.
     * <p/>
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getOpaqueDataSpec().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DVSOpaqueDataConfigSpec }
     */
    public List<DVSOpaqueDataConfigSpec> getOpaqueDataSpec() {
        if (opaqueDataSpec == null) {
            opaqueDataSpec = new ArrayList<DVSOpaqueDataConfigSpec>();
        }
        return this.opaqueDataSpec;
    }

    /**
     * Gets the value of the isRuntime property.
     */
    public boolean isIsRuntime() {
        return isRuntime;
    }

    /**
     * Sets the value of the isRuntime property.
     */
    public void setIsRuntime(boolean value) {
        this.isRuntime = value;
    }

}
