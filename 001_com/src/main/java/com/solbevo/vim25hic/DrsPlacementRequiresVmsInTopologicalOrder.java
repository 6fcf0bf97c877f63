/*
 * A fault with no fields of its own, bound to the XML type
 * DrsPlacementRequiresVmsInTopologicalOrder so it can be told apart from plain VimFault.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsPlacementRequiresVmsInTopologicalOrder")
public class DrsPlacementRequiresVmsInTopologicalOrder
    extends VimFault
    implements Serializable
{

}
