/*
 * Adds no fields to RuntimeFault. @XmlSeeAlso adds the three listed classes to any JAXB context
 * built from this one, so an xsi:type naming them can be unmarshalled.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityError")
@XmlSeeAlso({
    NoPermission.class,
    RestrictedVersion.class,
    SolutionUserRequired.class
})
public class SecurityError
    extends RuntimeFault
    implements Serializable
{


}
