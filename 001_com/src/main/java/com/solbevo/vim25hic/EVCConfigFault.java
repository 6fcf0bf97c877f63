package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EVCConfigFault complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EVCConfigFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VimFault">
 *       &lt;sequence>
 *         &lt;element name="faults" type="{urn:internalvim25}LocalizedMethodFault" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EVCConfigFault", propOrder = {
    "faults"
})
@XmlSeeAlso({
    // Lists the subclasses so that a JAXB context built from this base type can also bind them. A
    // subtype left out of this list cannot be read back by its xsi:type.
    ActiveVMsBlockingEVC.class,
    DisconnectedHostsBlockingEVC.class,
    EVCModeIllegalByVendor.class,
    EVCModeUnsupportedByHosts.class,
    EVCUnsupportedByHostHardware.class,
    EVCUnsupportedByHostSoftware.class,
    HeterogenousHostsBlockingEVC.class,
    MisfeaturedHostsBlockingEVC.class
})
public class EVCConfigFault
    extends VimFault
    implements Serializable
{

    // Stays null until getFaults is first called, and from then on the getter never returns null.
    // An empty list writes no faults elements, which minOccurs 0 allows.
    protected List<LocalizedMethodFault> faults;

    /**
     * Gets the value of the faults property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the faults property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFaults().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocalizedMethodFault }
     * 
     * 
     */
    public List<LocalizedMethodFault> getFaults() {
        if (faults == null) {
            faults = new ArrayList<LocalizedMethodFault>();
        }
        return this.faults;
    }

}
