package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An already mounted VMFS volume can't be mounted again
 * 
 * <p>Java class for VmfsAlreadyMounted complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmfsAlreadyMounted">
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
@XmlType(name = "VmfsAlreadyMounted")
public class VmfsAlreadyMounted
    extends VmfsMountFault
    implements Serializable
{


}
