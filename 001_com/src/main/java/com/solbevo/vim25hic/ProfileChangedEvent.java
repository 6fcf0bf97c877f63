package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The profile has been successfully reconfigured.
 * 
 * 
 * <p>
 * Java class for ProfileChangedEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileChangedEvent">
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
@XmlType(name = "ProfileChangedEvent")
public class ProfileChangedEvent extends ProfileEvent implements Serializable {

}
