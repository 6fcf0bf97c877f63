/*
 * Empty JAXB root element for the DisableMethods reply; no fields are bound, so it only confirms
 * completion.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name leaves the schema type anonymous, with no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DisableMethodsResponse")
public class DisableMethodsResponse implements Serializable
{


}
