/*
 * Empty root element AddVirtualSwitchResponse. Its anonymous type carries no fields to marshal.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AddVirtualSwitchResponse")
public class AddVirtualSwitchResponse implements Serializable
{

}
