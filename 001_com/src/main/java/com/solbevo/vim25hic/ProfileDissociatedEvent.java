package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The entity has been successfully dissociated from the profile.
 * 
 * 
 * <p>
 * Java class for ProfileDissociatedEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileDissociatedEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}ProfileEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileDissociatedEvent")
public class ProfileDissociatedEvent extends ProfileEvent implements
        Serializable {

}
