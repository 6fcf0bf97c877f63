/*
 * Empty JAXB root element for the DisconnectNvmeController reply; with no fields, its arrival
 * alone reports completion.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name binds an anonymous schema type with no child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DisconnectNvmeControllerResponse")
public class DisconnectNvmeControllerResponse implements Serializable
{


}
