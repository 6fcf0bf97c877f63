package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileDescriptionSection complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileDescriptionSection">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="description" type="{urn:vim25}ExtendedElementDescription"/>
 *         &lt;element name="message" type="{urn:vim25}LocalizableMessage" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileDescriptionSection", propOrder = { "description",
        "message" })
public class ProfileDescriptionSection extends DynamicData implements
        Serializable {

    // Each section must carry a description, while its messages are optional and may be absent
    // altogether.
    @XmlElement(required = true)
    protected ExtendedElementDescription description;
    // This stays null until getMessage is called or unmarshalling fills it. Null and empty both
    // marshal as no message elements.
    protected List<LocalizableMessage> message;

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link ExtendedElementDescription }
     * 
     */
    public ExtendedElementDescription getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link ExtendedElementDescription }
     * 
     */
    public void setDescription(ExtendedElementDescription value) {
        this.description = value;
    }

    /**
     * Gets the value of the message property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the message property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMessage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocalizableMessage }
     * 
     * 
     */
    public List<LocalizableMessage> getMessage() {
        // Messages are written in list order, after the description element, as propOrder fixes.
        if (message == null) {
            message = new ArrayList<LocalizableMessage>();
        }
        return this.message;
    }

}
