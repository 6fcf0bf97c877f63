/*
 * Fault data type that adds no fields to SnapshotCopyNotSupported; JAXB binds it under the
 * HotSnapshotMoveNotSupported XML type name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HotSnapshotMoveNotSupported")
public class HotSnapshotMoveNotSupported
    extends SnapshotCopyNotSupported
    implements Serializable
{


}
