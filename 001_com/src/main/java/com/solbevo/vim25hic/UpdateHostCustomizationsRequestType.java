package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateHostCustomizationsRequestType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="UpdateHostCustomizationsRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="hostToConfigSpecMap" type="{urn:vim25}HostProfileManagerHostToConfigSpecMap" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateHostCustomizationsRequestType", propOrder = {
        "_this",
        "hostToConfigSpecMap"
})
public class UpdateHostCustomizationsRequestType implements Serializable {

    // Field access binds this field directly, so the element is named _this after the field and
    // the accessors are bypassed. Renaming the field changes the wire format.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // This list has minOccurs 0, unlike most request lists here, so sending no map entries is
    // valid by the schema.
    protected List<HostProfileManagerHostToConfigSpecMap> hostToConfigSpecMap;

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
     * Gets the value of the hostToConfigSpecMap property.
     * <p/>
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostToConfigSpecMap property.
     * <p/>
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getHostToConfigSpecMap().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>Objects of the following type(s) are allowed in the list
     * {@link HostProfileManagerHostToConfigSpecMap }
     */
    public List<HostProfileManagerHostToConfigSpecMap> getHostToConfigSpecMap() {
        // The list is created on first access, so the getter never returns null. A field never
        // touched stays null and, like an empty list, marshals as no elements.
        if (hostToConfigSpecMap == null) {
            hostToConfigSpecMap = new ArrayList<HostProfileManagerHostToConfigSpecMap>();
        }
        return this.hostToConfigSpecMap;
    }

}
