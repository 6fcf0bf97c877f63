/*
 * Binds CustomizationFault as a field-less VimFault subclass that is the base of the fault types
 * listed below.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationFault")
@XmlSeeAlso({
    // JAXB adds all eight listed classes to any context that binds this one, so their xsi:type
    // names resolve when unmarshalling.
    CannotDecryptPasswords.class,
    LinuxVolumeNotClean.class,
    MissingLinuxCustResources.class,
    MissingWindowsCustResources.class,
    NoDisksToCustomize.class,
    UncustomizableGuest.class,
    UnexpectedCustomizationFault.class,
    VolumeEditorError.class
})
public class CustomizationFault
    extends VimFault
    implements Serializable
{

}
