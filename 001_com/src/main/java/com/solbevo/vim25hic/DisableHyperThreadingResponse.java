/*
 * Empty JAXB root element for the DisableHyperThreading reply; it carries no fields, so its
 * arrival alone marks the call done.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes the bound schema type anonymous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DisableHyperThreadingResponse")
public class DisableHyperThreadingResponse implements Serializable {

}
