/*
 * A FileQuery subtype that adds no fields; JAXB binds it under the XML type name VmNvramFileQuery.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmNvramFileQuery")
public class VmNvramFileQuery
    extends FileQuery
    implements Serializable
{


}
