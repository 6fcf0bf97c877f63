package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The guest OS volume has been left in a dirty state.
 * This exception is thrown if the disk volume is dirty as the result of
 * not having been properly un-mounted prior to starting the customization.
 * 
 * 
 * <p>Java class for LinuxVolumeNotClean complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LinuxVolumeNotClean">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}CustomizationFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinuxVolumeNotClean")
public class LinuxVolumeNotClean
    extends CustomizationFault
    implements Serializable
{

}
