/*
 * A HostConfigFault subtype that adds no fields; only its XML type name ClockSkew sets it apart
 * from the parent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClockSkew")
public class ClockSkew
    extends HostConfigFault
    implements Serializable
{


}
