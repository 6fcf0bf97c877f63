/*
 * Fault type that adds no fields. All its data comes from VimFault, and only its XML type name
 * sets it apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnableToPlaceAtomicVmGroup")
public class UnableToPlaceAtomicVmGroup
    extends VimFault
    implements Serializable
{


}
