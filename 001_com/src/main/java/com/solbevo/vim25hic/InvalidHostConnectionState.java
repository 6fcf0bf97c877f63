/*
 * Empty JAXB subtype of InvalidHostState; it keeps the inherited host reference and adds nothing
 * except its own XML type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidHostConnectionState")
public class InvalidHostConnectionState extends InvalidHostState implements Serializable {

}
