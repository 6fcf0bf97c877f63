package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A new profile has been created.
 * 
 * 
 * <p>
 * Java class for ProfileCreatedEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileCreatedEvent">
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
@XmlType(name = "ProfileCreatedEvent")
public class ProfileCreatedEvent extends ProfileEvent implements Serializable {

}
