/*
 * Binds an empty MarkDefaultResponse root element with an anonymous type; having no fields, it
 * returns no data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MarkDefaultResponse")
public class MarkDefaultResponse implements Serializable
{


}
