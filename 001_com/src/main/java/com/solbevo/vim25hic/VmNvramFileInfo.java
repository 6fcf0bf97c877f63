/*
 * A FileInfo subtype that adds no fields; JAXB binds it under the XML type name VmNvramFileInfo.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmNvramFileInfo")
public class VmNvramFileInfo
    extends FileInfo
    implements Serializable
{


}
