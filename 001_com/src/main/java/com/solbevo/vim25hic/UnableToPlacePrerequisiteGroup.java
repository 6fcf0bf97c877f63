/*
 * Fault type with no fields of its own. All its data comes from VimFault, and only the XML type
 * name UnableToPlacePrerequisiteGroup distinguishes it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnableToPlacePrerequisiteGroup")
public class UnableToPlacePrerequisiteGroup
    extends VimFault
    implements Serializable
{


}
