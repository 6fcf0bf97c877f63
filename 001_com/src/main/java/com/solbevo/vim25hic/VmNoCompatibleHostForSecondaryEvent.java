/*
 * A VmEvent subtype with no fields of its own, bound to the XML type
 * VmNoCompatibleHostForSecondaryEvent and carrying only inherited event data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmNoCompatibleHostForSecondaryEvent")
public class VmNoCompatibleHostForSecondaryEvent
    extends VmEvent
    implements Serializable
{


}
