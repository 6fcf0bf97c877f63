/*
 * Empty root element class: an unmarshalled RefreshHealthStatusSystemResponse element produces an
 * object with no data to read.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshHealthStatusSystemResponse")
public class RefreshHealthStatusSystemResponse
    implements Serializable
{


}
