/*
 * Empty JAXB root element for the unmark-service-provider-entities reply; with no fields it
 * marshals as a bare element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnmarkServiceProviderEntitiesResponse")
public class UnmarkServiceProviderEntitiesResponse implements Serializable {
}
