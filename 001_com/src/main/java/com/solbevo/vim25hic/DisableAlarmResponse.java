/*
 * Root element DisableAlarmResponse; its anonymous type has no fields, so the element is always
 * empty.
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
   name = "DisableAlarmResponse"
)
public class DisableAlarmResponse implements Serializable {
}
