/*
 * Maps the XML VirtualDisk type as a VirtualDevice subtype that adds nothing to the inherited
 * deviceInfo, backing and key.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDisk")
public class VirtualDisk
    extends VirtualDevice
    implements Serializable
{

}
