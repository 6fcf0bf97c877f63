package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNicOrderPolicy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNicOrderPolicy">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="activeNic" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="standbyNic" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNicOrderPolicy", propOrder = {
    "activeNic",
    "standbyNic"
})
public class HostNicOrderPolicy
    extends DynamicData
    implements Serializable
{

    // Both lists are optional and start null. JAXB fills the fields directly while unmarshalling.
    protected List<String> activeNic;
    protected List<String> standbyNic;

    /**
     * Gets the value of the activeNic property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the activeNic property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getActiveNic().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getActiveNic() {
        // ArrayList keeps insertion order, and that order becomes the order of the marshalled
        // elements.
        if (activeNic == null) {
            activeNic = new ArrayList<String>();
        }
        return this.activeNic;
    }

    /**
     * Gets the value of the standbyNic property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the standbyNic property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStandbyNic().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getStandbyNic() {
        // Nothing here stops the same name from appearing in both activeNic and standbyNic, or
        // twice in one list.
        if (standbyNic == null) {
            standbyNic = new ArrayList<String>();
        }
        return this.standbyNic;
    }

}
