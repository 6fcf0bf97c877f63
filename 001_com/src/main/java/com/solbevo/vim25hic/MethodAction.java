package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Action that names a method and lists its arguments. name is written before argument.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MethodAction", propOrder = {
    "name",
    "argument"
})
public class MethodAction
    extends Action
    implements Serializable
{

    // Required in the schema, but the setter stores any value, null included.
    @XmlElement(required = true)
    protected String name;
    // Arguments keep their list order, which is also the order they are written out.
    protected List<MethodActionArgument> argument;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the argument property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the argument property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArgument().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MethodActionArgument }
     * 
     * 
     */
    public List<MethodActionArgument> getArgument() {
        // Created on first access, so the getter never returns null. There is no setter, so
        // arguments are changed through the returned list.
        if (argument == null) {
            argument = new ArrayList<MethodActionArgument>();
        }
        return this.argument;
    }

}
