package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a method name with the sources that reported it, in the order method, sources.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisabledMethodInfo", propOrder = {
    "method",
    "sources"
})
public class DisabledMethodInfo
    extends DynamicData implements Serializable
{

    @XmlElement(required = true)
    protected String method;
    // Required, yet there is no setter and the field starts null. getSources creates it on demand.
    @XmlElement(required = true)
    protected List<DisabledMethodSource> sources;

    /**
     * Gets the value of the method property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the value of the method property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMethod(String value) {
        this.method = value;
    }

    /**
     * Gets the value of the sources property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sources property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSources().add(newItem);
     * </pre>
     * </p>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DisabledMethodSource }
     * </p>
     * 
     * 
     */
    public List<DisabledMethodSource> getSources() {
        // Lazy creation means getSources never returns null. An unused list marshals as no sources
        // elements.
        if (sources == null) {
            sources = new ArrayList<DisabledMethodSource>();
        }
        return this.sources;
    }

}
