/*
 * Maps the RemoveAssignedLicenseResponse root element as an anonymous, fieldless type, so
 * receiving it only confirms the call returned.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RemoveAssignedLicenseResponse")
public class RemoveAssignedLicenseResponse
    implements Serializable
{

}
