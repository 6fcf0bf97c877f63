/*
 * Maps the XML root element RemoveMonitoredEntitiesResponse onto a serializable Java class with no
 * state.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no fields declared, any content inside the element has nothing to map onto.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RemoveMonitoredEntitiesResponse")
public class RemoveMonitoredEntitiesResponse implements Serializable {

}
