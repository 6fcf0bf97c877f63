/*
 * Root element DetachTagFromVStorageObjectResponse; its anonymous type declares no fields, so the
 * element carries no content.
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
   name = "DetachTagFromVStorageObjectResponse"
)
public class DetachTagFromVStorageObjectResponse implements Serializable {
}
