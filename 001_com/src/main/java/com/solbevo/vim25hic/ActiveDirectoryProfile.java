/*
 * Subclass of ApplyProfile with no fields of its own; JAXB binds it under its own type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveDirectoryProfile")
public class ActiveDirectoryProfile
    extends ApplyProfile
    implements Serializable
{


}
