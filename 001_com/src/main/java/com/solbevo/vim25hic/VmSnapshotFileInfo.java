package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This class provides information about the files that back a virtual machine
 * snapshot. <p> Information about the configuration file of a snapshot is
 * described in the base class.
 * 
 * <p>Java class for VmSnapshotFileInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmSnapshotFileInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}FileInfo">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmSnapshotFileInfo")
public class VmSnapshotFileInfo
    extends FileInfo
    implements Serializable
{


}
