package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An individual instance of a floppy drive attached to a virtual machine. 
 * @Description The VirtualFloppy data object type describes an individual instance of
a floppy drive attached to a virtual machine.
 * @Parameter No parameters available.
 * @Return VirtualFloppy
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppy")
public class VirtualFloppy extends VirtualDevice implements Serializable  {

}
