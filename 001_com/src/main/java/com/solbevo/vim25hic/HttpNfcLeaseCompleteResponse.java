/*
 * Empty JAXB root element for the HttpNfcLeaseCompleteResponse reply; it has no fields, so the
 * element itself is the whole answer.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "HttpNfcLeaseCompleteResponse")
public class HttpNfcLeaseCompleteResponse
    implements Serializable
{


}
