/*
 * Adds no fields; it only binds the XML type ApplicationQuiesceFault to its own subclass of the
 * snapshot fault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationQuiesceFault")
public class ApplicationQuiesceFault
    extends SnapshotFault
    implements Serializable
{


}
