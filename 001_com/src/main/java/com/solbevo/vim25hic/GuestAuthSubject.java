/*
 * Declares an empty JAXB base type for guest authentication subjects; it adds no fields to
 * DynamicData.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GuestAuthSubject complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuestAuthSubject")
@XmlSeeAlso({
    // Listing both subtypes here lets a JAXB context built from this class also bind and unmarshal
    // them.
    GuestAuthAnySubject.class,
    GuestAuthNamedSubject.class
})
public class GuestAuthSubject
    extends DynamicData
    implements Serializable
{


}
