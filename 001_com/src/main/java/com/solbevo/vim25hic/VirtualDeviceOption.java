/*
 * Maps the XML VirtualDeviceOption type with no fields of its own; @XmlSeeAlso registers the
 * CD-ROM, floppy and keyboard option subtypes so JAXB can bind each.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceOption")
@XmlSeeAlso({
    VirtualCdromOption.class,
    VirtualFloppyOption.class,
    VirtualKeyboardOption.class
})
public class VirtualDeviceOption
    extends DynamicData
    implements Serializable
{

}
