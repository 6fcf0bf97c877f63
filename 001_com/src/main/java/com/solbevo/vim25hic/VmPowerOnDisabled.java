/*
 * An InvalidState subtype with no fields of its own, mapped to the XML type VmPowerOnDisabled and
 * carrying only inherited fault data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmPowerOnDisabled")
public class VmPowerOnDisabled
    extends InvalidState
    implements Serializable
{


}
