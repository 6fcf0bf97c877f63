/*
 * DvsEvent subtype with no fields of its own, serialized under the XML type name
 * DvsDestroyedEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsDestroyedEvent")
public class DvsDestroyedEvent
    extends DvsEvent
    implements Serializable
{

}
