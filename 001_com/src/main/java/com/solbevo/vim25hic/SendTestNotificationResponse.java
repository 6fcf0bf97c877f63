/*
 * Binds the SendTestNotificationResponse root element; the element has no children, so the class
 * declares no fields.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty name marks an anonymous schema type for this element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SendTestNotificationResponse")
public class SendTestNotificationResponse
    implements Serializable
{


}
