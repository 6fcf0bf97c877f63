/*
 * Binds the XML type LocalLicenseSource as a LicenseSource subclass that declares no fields of its
 * own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalLicenseSource")
public class LocalLicenseSource
    extends LicenseSource
    implements Serializable
{

}
