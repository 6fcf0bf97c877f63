package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineComplianceManagerExpressionMetaArray
 * complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineComplianceManagerExpressionMetaArray">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="exprMeta" type="{urn:vim25}ProfileExpressionMetadata" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineComplianceManagerExpressionMetaArray", propOrder = { "exprMeta" })
public class ProfileHostProfileEngineComplianceManagerExpressionMetaArray
        extends DynamicData implements Serializable {

    // The schema expects at least one expression entry in this wrapper. This class does not check
    // that, and an empty list marshals to no exprMeta elements.
    @XmlElement(required = true)
    protected List<ProfileExpressionMetadata> exprMeta;

    /**
     * Gets the value of the exprMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the exprMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getExprMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileExpressionMetadata }
     * 
     * 
     */
    public List<ProfileExpressionMetadata> getExprMeta() {
        // The list is created on demand. Since there is no setter, callers add entries through the
        // returned reference.
        if (exprMeta == null) {
            exprMeta = new ArrayList<ProfileExpressionMetadata>();
        }
        return this.exprMeta;
    }

}
