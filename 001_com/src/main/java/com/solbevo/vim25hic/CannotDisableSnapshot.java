package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * VM config fault thrown when a snapshot cannot be disabled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDisableSnapshot")
public class CannotDisableSnapshot
   extends VmConfigFault
   implements Serializable
{

}
