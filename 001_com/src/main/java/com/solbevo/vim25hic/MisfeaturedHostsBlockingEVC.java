package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * EVC configuration fault that lists hosts in two groups, hardware and software. Each group is
 * given both as references and as names, written in propOrder order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MisfeaturedHostsBlockingEVC", propOrder = {
    "badHardwareHosts",
    "badHardwareHostNames",
    "badSoftwareHosts",
    "badSoftwareHostNames"
})
public class MisfeaturedHostsBlockingEVC
    extends EVCConfigFault
    implements Serializable
{

    // Reference lists and name lists are separate fields. Nothing here keeps a pair the same
    // length or in matching order.
    protected List<ManagedObjectReference> badHardwareHosts;
    protected List<String> badHardwareHostNames;
    protected List<ManagedObjectReference> badSoftwareHosts;
    protected List<String> badSoftwareHostNames;

    /**
     * Gets the value of the badHardwareHosts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the badHardwareHosts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBadHardwareHosts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getBadHardwareHosts() {
        // Created on first access, so the getter never returns null. There is no setter, so
        // changes go through the returned list.
        if (badHardwareHosts == null) {
            badHardwareHosts = new ArrayList<ManagedObjectReference>();
        }
        return this.badHardwareHosts;
    }

    /**
     * Gets the value of the badHardwareHostNames property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the badHardwareHostNames property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBadHardwareHostNames().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getBadHardwareHostNames() {
        // Created on first access, so the getter never returns null. An absent element reads as an
        // empty list.
        if (badHardwareHostNames == null) {
            badHardwareHostNames = new ArrayList<String>();
        }
        return this.badHardwareHostNames;
    }

    /**
     * Gets the value of the badSoftwareHosts property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the badSoftwareHosts property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBadSoftwareHosts().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ManagedObjectReference }
     * 
     * 
     */
    public List<ManagedObjectReference> getBadSoftwareHosts() {
        // Created on first access, so the getter never returns null. There is no setter, so
        // changes go through the returned list.
        if (badSoftwareHosts == null) {
            badSoftwareHosts = new ArrayList<ManagedObjectReference>();
        }
        return this.badSoftwareHosts;
    }

    /**
     * Gets the value of the badSoftwareHostNames property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the badSoftwareHostNames property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBadSoftwareHostNames().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getBadSoftwareHostNames() {
        // Created on first access, so the getter never returns null. An absent element reads as an
        // empty list.
        if (badSoftwareHostNames == null) {
            badSoftwareHostNames = new ArrayList<String>();
        }
        return this.badSoftwareHostNames;
    }

}
