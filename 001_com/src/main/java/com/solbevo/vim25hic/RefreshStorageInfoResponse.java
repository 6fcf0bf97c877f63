/*
 * Declares no fields, so the RefreshStorageInfoResponse root element is empty whenever this class
 * is bound.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshStorageInfoResponse")
public class RefreshStorageInfoResponse
    implements Serializable
{


}
