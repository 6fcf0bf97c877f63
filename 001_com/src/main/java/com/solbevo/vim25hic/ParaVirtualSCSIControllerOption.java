/*
 * Binds the XML type ParaVirtualSCSIControllerOption to a VirtualSCSIControllerOption subclass
 * that adds no fields, differing only in class and type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParaVirtualSCSIControllerOption")
public class ParaVirtualSCSIControllerOption
    extends VirtualSCSIControllerOption
    implements Serializable
{


}
