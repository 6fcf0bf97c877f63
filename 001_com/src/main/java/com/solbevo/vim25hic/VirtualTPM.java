/*
 * Empty JAXB-bound subtype of VirtualDevice mapped to the VirtualTPM XML type, adding no fields of
 * its own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualTPM")
public class VirtualTPM
    extends VirtualDevice
    implements Serializable
{

}
