/*
 * Maps the XML root element UpdateInternetScsiAdvancedOptionsResponse to an object with no fields
 * or state.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes the schema type anonymous, known only through this root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateInternetScsiAdvancedOptionsResponse")
public class UpdateInternetScsiAdvancedOptionsResponse
    implements Serializable
{


}
