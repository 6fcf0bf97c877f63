/*
 * Binds the XML type PatchIntegrityError to a PlatformConfigFault subclass that declares no
 * fields, so its content is entirely inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PatchIntegrityError")
public class PatchIntegrityError
    extends PlatformConfigFault
    implements Serializable
{


}
