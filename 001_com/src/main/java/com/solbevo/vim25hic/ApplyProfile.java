/*
 * Binds the XML type ApplyProfile as a DynamicData subclass with no fields of its own. The
 * @XmlSeeAlso list adds four more classes to any JAXB context built from it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplyProfile")
@XmlSeeAlso({
    ActiveDirectoryProfile.class,
    FirewallProfile.class,
    LinkProfile.class,
    SecurityProfile.class
})
public class ApplyProfile
    extends DynamicData
    implements Serializable
{

}
