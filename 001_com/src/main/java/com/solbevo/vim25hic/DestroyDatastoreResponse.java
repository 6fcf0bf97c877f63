package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DestroyDatastoreResponse element declaration.
 * 
 * <pre>
 * &lt;element name="DestroyDatastoreResponse"&gt;
 *   &lt;complexType&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DestroyDatastoreResponse")
public class DestroyDatastoreResponse implements Serializable {

}
