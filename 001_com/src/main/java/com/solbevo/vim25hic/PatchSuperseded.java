package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *       Thrown when a patch to install is superseded by other patches
 *     
 * 
 * <p>Java class for PatchSuperseded complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PatchSuperseded">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}PatchNotApplicable">
 *       &lt;sequence>
 *         &lt;element name="supersede" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatchSuperseded", propOrder = {
    "supersede"
})
public class PatchSuperseded
    extends PatchNotApplicable
    implements Serializable
{

    // Optional, repeatable list, written after the inherited patchID element.
    protected List<String> supersede;

    /**
     * Gets the value of the supersede property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the supersede property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSupersede().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSupersede() {
        // Created on first access so the getter never returns null; if the getter is never called,
        // the field stays null and marshals as no supersede elements.
        if (supersede == null) {
            supersede = new ArrayList<String>();
        }
        return this.supersede;
    }

}
