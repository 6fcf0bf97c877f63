/*
 * Declares no fields, so a RefreshNetworkSystemResponse element always maps to an empty object in
 * either direction.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshNetworkSystemResponse")
public class RefreshNetworkSystemResponse
    implements Serializable
{


}
