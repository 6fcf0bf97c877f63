/*
 * Adds nothing to HostConfigFault except the XML type name DisableAdminNotSupported.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = "DisableAdminNotSupported"
)
public class DisableAdminNotSupported extends HostConfigFault implements Serializable {
}
