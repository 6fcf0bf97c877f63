/*
 * Migration fault type that declares no fields. All its data is inherited from MigrationFault, and
 * only its XML type name tells it apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UncommittedUndoableDisk")
public class UncommittedUndoableDisk
    extends MigrationFault
    implements Serializable
{


}
