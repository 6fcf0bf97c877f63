package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostOpaqueNetworkResource complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostOpaqueNetworkResource">
 *   <complexContent>
 *     <extension base="{urn:vim25}HostNetworkResource">
 *       <sequence>
 *         <element name="pnicZone" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostOpaqueNetworkResource", propOrder = {
    "pnicZone"
})
public class HostOpaqueNetworkResource
    extends HostNetworkResource
    implements Serializable
{

    // Marshalled after the inherited networkId, which stays required; pnicZone itself is optional.
    protected List<String> pnicZone;

    /**
     * Gets the value of the pnicZone property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pnicZone property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPnicZone().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPnicZone() {
        // First access replaces null with an empty list, and edits to the returned list are what
        // get marshalled.
        if (pnicZone == null) {
            pnicZone = new ArrayList<String>();
        }
        return this.pnicZone;
    }

}
