package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Mounting a VMFS volume failed because of inability to reliably determine its
 * signature/uuid
 * 
 * <p>Java class for VmfsAmbiguousMount complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmfsAmbiguousMount">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmfsMountFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmfsAmbiguousMount")
public class VmfsAmbiguousMount
    extends VmfsMountFault
    implements Serializable
{


}
