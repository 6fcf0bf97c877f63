/*
 * Field-less MigrationFault subtype, bound by JAXB and distinguished only by the XML type name it
 * maps to.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WillResetSnapshotDirectory")
public class WillResetSnapshotDirectory
    extends MigrationFault
    implements Serializable
{


}
