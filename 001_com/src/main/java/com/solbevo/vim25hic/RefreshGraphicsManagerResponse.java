/*
 * Holds no state; an instance marshals to an empty RefreshGraphicsManagerResponse root element,
 * and unmarshalling one fills nothing in.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshGraphicsManagerResponse")
public class RefreshGraphicsManagerResponse
    implements Serializable
{


}
