/*
 * Binds PatchAlreadyInstalled as a field-less PatchNotApplicable subclass, which is listed in that
 * class's @XmlSeeAlso so JAXB knows it too.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatchAlreadyInstalled")
public class PatchAlreadyInstalled
    extends PatchNotApplicable
    implements Serializable
{


}
