package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration spec whose only content is the list of broker URIs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageBusProxyConfigSpec", propOrder = {
    "brokerURI"
})
public class MessageBusProxyConfigSpec
    extends DynamicData
    implements Serializable
{

    // Required in the schema, but the list can still be empty. The strings are stored as given,
    // and the anyURI type is not checked when they are added.
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected List<String> brokerURI;

    /**
     * Gets the value of the brokerURI property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the brokerURI property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBrokerURI().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getBrokerURI() {
        // Created on first access, so the getter never returns null. There is no setter, so
        // callers change the contents through the returned list.
        if (brokerURI == null) {
            brokerURI = new ArrayList<String>();
        }
        return this.brokerURI;
    }

}
