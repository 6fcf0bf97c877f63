/*
 * A subtype of Action that adds no fields, so its XML holds only the content Action defines.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SendSNMPAction")
public class SendSNMPAction
    extends Action
    implements Serializable
{


}
