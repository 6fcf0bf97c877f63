/*
 * A fault defined by its type alone, with no fields added to VimFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type name selects this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageDrsCannotMoveTemplate")
public class StorageDrsCannotMoveTemplate
    extends VimFault
    implements Serializable
{


}
