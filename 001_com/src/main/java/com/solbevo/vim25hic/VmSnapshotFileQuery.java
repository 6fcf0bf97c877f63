package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The VmSnapshotFileQuery data object specifies for the information about the
 * files that back a virtual machine snapshot. <p>The values of the
 * <code>details</code> parameter specify the base class and the details class
 * for the VmSnapshotFileInfo data object.
 * 
 * <p>Java class for VmSnapshotFileQuery complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmSnapshotFileQuery">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}FileQuery">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmSnapshotFileQuery")
public class VmSnapshotFileQuery
    extends FileQuery
    implements Serializable
{


}
