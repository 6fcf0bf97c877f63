package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNetworkConfigResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNetworkConfigResult">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="vnicDevice" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         <element name="consoleVnicDevice" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNetworkConfigResult", propOrder = {
    "vnicDevice",
    "consoleVnicDevice"
})
public class HostNetworkConfigResult
    extends DynamicData
    implements Serializable
{

    // Both lists stay null until a getter or the unmarshaller fills them. Access is FIELD, so JAXB
    // reads and writes these fields directly rather than going through the getters.
    protected List<String> vnicDevice;
    protected List<String> consoleVnicDevice;

    /**
     * Gets the value of the vnicDevice property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vnicDevice property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVnicDevice().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getVnicDevice() {
        // Lazy creation means a null field and an empty list marshal the same way, with no
        // elements. Callers cannot tell an omitted element from an empty one.
        if (vnicDevice == null) {
            vnicDevice = new ArrayList<String>();
        }
        return this.vnicDevice;
    }

    /**
     * Gets the value of the consoleVnicDevice property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the consoleVnicDevice property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConsoleVnicDevice().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getConsoleVnicDevice() {
        // Same lazy creation as getVnicDevice. The two lists are independent, and nothing keeps
        // their lengths or order in step.
        if (consoleVnicDevice == null) {
            consoleVnicDevice = new ArrayList<String>();
        }
        return this.consoleVnicDevice;
    }

}
