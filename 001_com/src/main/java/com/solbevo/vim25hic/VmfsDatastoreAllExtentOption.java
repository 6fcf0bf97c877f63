package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This specifies whether all extents of the disk device & partition should be
 * used for a datastore.
 * 
 * <p>Java class for VmfsDatastoreAllExtentOption complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmfsDatastoreAllExtentOption">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmfsDatastoreSingleExtentOption">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmfsDatastoreAllExtentOption")
public class VmfsDatastoreAllExtentOption
    extends VmfsDatastoreSingleExtentOption
    implements Serializable
{


}
