/*
 * An empty subclass of PortGroupProfile, bound by JAXB as VmPortGroupProfile and serialized with
 * inherited fields only.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmPortGroupProfile")
public class VmPortGroupProfile
    extends PortGroupProfile
    implements Serializable
{


}
