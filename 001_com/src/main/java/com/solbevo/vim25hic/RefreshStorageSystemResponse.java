/*
 * Empty root element class; unmarshalling a RefreshStorageSystemResponse element yields an
 * instance with nothing to read.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshStorageSystemResponse")
public class RefreshStorageSystemResponse
    implements Serializable
{


}
