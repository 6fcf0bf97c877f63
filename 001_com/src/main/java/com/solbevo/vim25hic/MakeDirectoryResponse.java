/*
 * Binds an empty MakeDirectoryResponse root element with an anonymous type; with no fields, it
 * carries no data back.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MakeDirectoryResponse")
public class MakeDirectoryResponse implements Serializable {


}
