/*
 * Binds FileFault as an empty VimFault subclass that FileFaultFaultMsg carries; @XmlSeeAlso
 * registers the six listed file faults so JAXB resolves each from its xsi:type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileFault")
@XmlSeeAlso({
    CannotCreateFile.class,
    CannotDeleteFile.class,
    DirectoryNotEmpty.class,
    NoDiskSpace.class,
    NotADirectory.class,
    NotAFile.class
})
public class FileFault
    extends VimFault
    implements Serializable
{

}
