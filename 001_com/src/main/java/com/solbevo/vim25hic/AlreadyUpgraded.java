/*
 * Fault bean with no fields of its own; it only gives the XML type AlreadyUpgraded a distinct
 * VimFault subclass.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlreadyUpgraded")
public class AlreadyUpgraded
    extends VimFault
    implements Serializable
{


}
