/*
 * Empty root element UndeployVMResponse with an anonymous type. It carries no fields, so its
 * presence alone forms the reply.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UndeployVMResponse")
public class UndeployVMResponse
    implements Serializable
{


}
