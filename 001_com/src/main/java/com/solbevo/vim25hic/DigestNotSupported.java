/*
 * Adds no fields to DeviceNotSupported and only gives the inherited content the XML type name
 * DigestNotSupported.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DigestNotSupported"
)
public class DigestNotSupported extends DeviceNotSupported implements Serializable {
}
