package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNetworkResourceRuntime complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNetworkResourceRuntime">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="pnicResourceInfo" type="{urn:vim25}HostPnicNetworkResourceInfo" maxOccurs="unbounded"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNetworkResourceRuntime", propOrder = {
    "pnicResourceInfo"
})
public class HostNetworkResourceRuntime
    extends DynamicData
    implements Serializable
{

    // The schema expects at least one pnicResourceInfo element. The field starts null and the
    // getter hands out an empty list, so this class does not enforce that minimum.
    @XmlElement(required = true)
    protected List<HostPnicNetworkResourceInfo> pnicResourceInfo;

    /**
     * Gets the value of the pnicResourceInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pnicResourceInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPnicResourceInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link HostPnicNetworkResourceInfo }
     * 
     * 
     */
    public List<HostPnicNetworkResourceInfo> getPnicResourceInfo() {
        // Created on first access. Entries added through the returned list are exactly the ones
        // that get marshalled.
        if (pnicResourceInfo == null) {
            pnicResourceInfo = new ArrayList<HostPnicNetworkResourceInfo>();
        }
        return this.pnicResourceInfo;
    }

}
