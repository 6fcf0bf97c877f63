/*
 * Binds RuntimeFault as a MethodFault subclass with no fields of its own; its @XmlSeeAlso list
 * names eight subtypes, so JAXB can bind each of them wherever this fault type is declared.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A MethodFault that any operation may raise, whatever its declared faults.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuntimeFault")
@XmlSeeAlso({
    CannotDisableDrsOnClustersWithVApps.class,
    DisallowedChangeByService.class,
    ManagedObjectNotFound.class,
    MethodAlreadyDisabledFault.class,
    RequestCanceled.class,
    SecurityError.class,
    SystemError.class,
    UnexpectedFault.class
})
public class RuntimeFault
    extends MethodFault
    implements Serializable
{

}
