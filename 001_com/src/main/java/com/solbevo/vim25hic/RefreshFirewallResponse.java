/*
 * Has no fields, so marshalling an instance writes an empty RefreshFirewallResponse root element
 * and unmarshalling one yields a bare object.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshFirewallResponse")
public class RefreshFirewallResponse
    implements Serializable
{


}
