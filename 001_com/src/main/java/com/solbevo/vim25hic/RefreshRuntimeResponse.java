/*
 * Empty root element class; a RefreshRuntimeResponse element maps to an instance with no readable
 * data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshRuntimeResponse")
public class RefreshRuntimeResponse
    implements Serializable
{


}
