package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostProfileManagerPolicyMetaArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostProfileManagerPolicyMetaArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="policyMeta" type="{urn:vim25}ProfilePolicyMetadata" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostProfileManagerPolicyMetaArray", propOrder = { "policyMeta" })
public class ProfileHostProfileEngineHostProfileManagerPolicyMetaArray extends
        DynamicData implements Serializable {

    // At least one policy entry is expected. An empty list is not refused and marshals to no
    // policyMeta elements.
    @XmlElement(required = true)
    protected List<ProfilePolicyMetadata> policyMeta;

    /**
     * Gets the value of the policyMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the policyMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPolicyMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfilePolicyMetadata }
     * 
     * 
     */
    public List<ProfilePolicyMetadata> getPolicyMeta() {
        // This returns the live list, so changes go straight into what is marshalled. There is no
        // setter.
        if (policyMeta == null) {
            policyMeta = new ArrayList<ProfilePolicyMetadata>();
        }
        return this.policyMeta;
    }

}
