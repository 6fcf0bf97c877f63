/*
 * Subclass of VimFault that adds no fields; the XML type name MissingBmcSupport maps to this
 * class.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MissingBmcSupport")
public class MissingBmcSupport
    extends VimFault
    implements Serializable
{


}
