/*
 * Root element DetachScsiLunResponse with an anonymous type and no fields, so it marshals as an
 * element with no content.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = ""
)
@XmlRootElement(
   name = "DetachScsiLunResponse"
)
public class DetachScsiLunResponse implements Serializable {
}
