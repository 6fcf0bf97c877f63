/*
 * A fault whose only added meaning is its own type, with no fields beyond those of VimFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This type name lets XML type tags select this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageDrsCannotMoveDiskInMultiWriterMode")
public class StorageDrsCannotMoveDiskInMultiWriterMode
    extends VimFault
    implements Serializable
{


}
