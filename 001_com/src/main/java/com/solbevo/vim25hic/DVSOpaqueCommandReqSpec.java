package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so field names become the XML element names, written in propOrder
 * sequence: command, then arguments. Any new field must also be listed in propOrder.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSOpaqueCommandReqSpec", propOrder = {"command", "arguments"})
public class DVSOpaqueCommandReqSpec extends DynamicData
implements Serializable {

    // Required only in the schema. setCommand still accepts null, and a null field is left out of
    // the XML.
    @XmlElement(required = true)
    protected String command;
    @XmlElement(required = true)
    protected DVSOpaqueCommandData arguments;

    /**
     * Gets the value of the command property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the value of the command property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommand(String value) {
        this.command = value;
    }

    /**
     * Gets the value of the arguments property.
     * 
     * @return
     *     possible object is
     *     {@link DVSOpaqueCommandData }
     *     
     */
    public DVSOpaqueCommandData getArguments() {
        return arguments;
    }

    /**
     * Sets the value of the arguments property.
     * 
     * @param value
     *     allowed object is
     *     {@link DVSOpaqueCommandData }
     *     
     */
    public void setArguments(DVSOpaqueCommandData value) {
        this.arguments = value;
    }

}
