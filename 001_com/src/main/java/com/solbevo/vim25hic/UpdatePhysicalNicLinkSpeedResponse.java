package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the response object type for the <code>UpdatePhysicalNicLinkSpeed</code> operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdatePhysicalNicLinkSpeedResponse")
public class UpdatePhysicalNicLinkSpeedResponse
    implements Serializable
{


}
