package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB uses the fields, not the getters, for binding. propOrder fixes the element sequence as
 * message, then messageInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmMessageWarningEvent", propOrder = {
    "message",
    "messageInfo"
})
public class VmMessageWarningEvent
    extends VmEvent
    implements Serializable
{

    // Declared required, but nothing here enforces a non-null value before marshalling.
    @XmlElement(required = true)
    protected String message;
    protected List<VirtualMachineMessage> messageInfo;

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the messageInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the messageInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMessageInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link VirtualMachineMessage }
     * 
     * 
     */
    public List<VirtualMachineMessage> getMessageInfo() {
        // Never returns null: the list is built on first call, and later calls return that same
        // live list.
        if (messageInfo == null) {
            messageInfo = new ArrayList<VirtualMachineMessage>();
        }
        return this.messageInfo;
    }

}
