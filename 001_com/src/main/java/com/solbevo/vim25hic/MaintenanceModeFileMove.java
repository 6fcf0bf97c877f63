/*
 * Declares a MigrationFault subtype with no fields of its own, so only its XML type name sets it
 * apart from its parent when bound.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MaintenanceModeFileMove")
public class MaintenanceModeFileMove
        extends MigrationFault
        implements Serializable
{


}
