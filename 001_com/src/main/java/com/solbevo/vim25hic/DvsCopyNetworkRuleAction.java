/*
 * A network rule action with no fields of its own; only the XML type name DvsCopyNetworkRuleAction
 * distinguishes it from its parent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsCopyNetworkRuleAction")
public class DvsCopyNetworkRuleAction
    extends DvsNetworkRuleAction
    implements Serializable
{

}
