/*
 * Subclass of VAppPropertyFault adding no fields, bound under the XML type name
 * MissingNetworkIpConfig.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MissingNetworkIpConfig")
public class MissingNetworkIpConfig
    extends VAppPropertyFault
    implements Serializable
{


}
