/*
 * Root element DestroyVffsResponse with an anonymous, field-less type, so it always marshals
 * without content.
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
   name = "DestroyVffsResponse"
)
public class DestroyVffsResponse implements Serializable {
}
