/*
 * Adds no fields to DynamicData. @XmlSeeAlso registers the four listed classes with JAXB, so an
 * xsi:type naming one of them resolves where this type is expected.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectionSet")
@XmlSeeAlso({
    DVPortSelection.class,
    DVPortgroupSelection.class,
    DVSSelection.class,
    HostMemberSelection.class
})
public class SelectionSet
    extends DynamicData
    implements Serializable
{


}
