package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NonVIWorkloadDetectedOnDatastoreEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NonVIWorkloadDetectedOnDatastoreEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DatastoreEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NonVIWorkloadDetectedOnDatastoreEvent")
public class NonVIWorkloadDetectedOnDatastoreEvent
    extends DatastoreEvent
    implements Serializable
{


}
