/*
 * Subclass of MigrationEvent with no added fields; the XML type name MigrationWarningEvent gives
 * it a separate binding.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MigrationWarningEvent")
public class MigrationWarningEvent
    extends MigrationEvent
    implements Serializable
{


}
