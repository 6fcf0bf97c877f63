/*
 * Declares an empty fault type under VimFault for XML binding; its only addition is listing
 * InvalidLibraryResponse and LibraryOperation for JAXB.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The XmlSeeAlso list lets a JAXB context built from this class also bind those two classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LibraryFault")
@XmlSeeAlso({InvalidLibraryResponse.class, LibraryOperation.class})
public class LibraryFault extends VimFault implements java.io.Serializable {}
