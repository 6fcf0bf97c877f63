/*
 * Reply element for the host-enable call. It has no content, and the empty type name makes it
 * exist only as this root element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CryptoManagerHostEnableResponse")
public class CryptoManagerHostEnableResponse implements Serializable
{


}
