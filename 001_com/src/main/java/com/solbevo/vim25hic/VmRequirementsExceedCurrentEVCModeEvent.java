/*
 * Maps the XML type VmRequirementsExceedCurrentEVCModeEvent onto a field-less VmEvent subclass, so
 * it holds only inherited event data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmRequirementsExceedCurrentEVCModeEvent")
public class VmRequirementsExceedCurrentEVCModeEvent
    extends VmEvent
    implements Serializable
{


}
