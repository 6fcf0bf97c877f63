package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type describes the CPUs on which a virtual machine is
 * scheduled to run.
 * 
 * @Description Information about the CPUs on which a virtual machine is
 *              scheduled to run.
 * @Parameter affinitySet - List of CPUs ids on which the VM is scheduled to
 *            run. NULL value indicates disabling of the affinity property for
 *            this VM.
 * @Return VirtualMachineAffinityInfo
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineAffinityInfo", propOrder = { "affinitySet" })
public class VirtualMachineAffinityInfo extends DynamicData implements
		Serializable {

	// Each Integer is written as its own repeated affinitySet element. There is no setter, so the
	// list is filled only through the getter.
	@XmlElement(type = Integer.class)
	protected List<Integer> affinitySet;

	/**
	 * Gets the value of the affinitySet property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the affinitySet property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAffinitySet().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list Integer
	 * 
	 * 
	 */
	public List<Integer> getAffinitySet() {
		// Created on first access so callers never get null. Once this runs, a set that was never
		// assigned and an empty set look the same, and both marshal to no affinitySet elements.
		if (affinitySet == null) {
			affinitySet = new ArrayList<Integer>();
		}
		return this.affinitySet;
	}

}
