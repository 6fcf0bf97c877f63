/*
 * Empty anonymous-typed root element for the activation reply. Having no fields, it marshals to a
 * bare element and carries no result.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ActivateRemoteHardEnforcementResponse")
public class ActivateRemoteHardEnforcementResponse implements Serializable
{


}
