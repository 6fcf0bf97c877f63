package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Failed to edit volume.
 * 
 * <p>Java class for VolumeEditorError complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VolumeEditorError">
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
@XmlType(name = "VolumeEditorError")
public class VolumeEditorError
    extends CustomizationFault
    implements Serializable
{


}
