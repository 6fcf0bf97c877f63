/*
 * JAXB-bound fault extending VimFault with no fields of its own, identified only by its XML type
 * name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WipeDiskFault")
public class WipeDiskFault
    extends VimFault
    implements Serializable
{


}
