/*
 * Empty root element UnconfigureMessageBusProxyResponse with an anonymous type. It has no content,
 * so receiving the element is itself the complete reply.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnconfigureMessageBusProxyResponse")
public class UnconfigureMessageBusProxyResponse
    implements Serializable
{


}
