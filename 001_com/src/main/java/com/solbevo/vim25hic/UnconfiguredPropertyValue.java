/*
 * Subtype of InvalidPropertyValue that adds no fields. Its data is entirely inherited, and its XML
 * type name alone distinguishes it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnconfiguredPropertyValue")
public class UnconfiguredPropertyValue
    extends InvalidPropertyValue
    implements Serializable
{


}
