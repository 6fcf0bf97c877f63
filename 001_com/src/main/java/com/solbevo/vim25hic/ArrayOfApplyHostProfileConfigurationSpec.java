package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfApplyHostProfileConfigurationSpec complex type.</p>
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * 
 * <pre>
 * &lt;complexType name="ArrayOfApplyHostProfileConfigurationSpec">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ApplyHostProfileConfigurationSpec" type="ApplyHostProfileConfigurationSpec" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfApplyHostProfileConfigurationSpec", propOrder = {
    "applyHostProfileConfigurationSpec"
})
public class ArrayOfApplyHostProfileConfigurationSpec
    implements Serializable
{

    // Contents change only through the live reference returned by the getter. The XML name comes
    // from the annotation and must keep the schema's capitalised spelling
    // ApplyHostProfileConfigurationSpec.
    @XmlElement(name = "ApplyHostProfileConfigurationSpec")
    protected List<ApplyHostProfileConfigurationSpec> applyHostProfileConfigurationSpec;

    /**
     * Gets the value of the applyHostProfileConfigurationSpec property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the applyHostProfileConfigurationSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getApplyHostProfileConfigurationSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ApplyHostProfileConfigurationSpec }
     * 
     * 
     */
    public List<ApplyHostProfileConfigurationSpec> getApplyHostProfileConfigurationSpec() {
        // First access creates the list, so the getter is never null. An empty list writes no
        // elements, indistinguishable on the wire from an untouched one.
        if (applyHostProfileConfigurationSpec == null) {
            applyHostProfileConfigurationSpec = new ArrayList<ApplyHostProfileConfigurationSpec>();
        }
        return this.applyHostProfileConfigurationSpec;
    }

}
