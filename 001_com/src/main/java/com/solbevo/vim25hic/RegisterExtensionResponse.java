/*
 * Declares no fields; an instance maps to an empty RegisterExtensionResponse root element and
 * carries no data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RegisterExtensionResponse")
public class RegisterExtensionResponse
    implements Serializable
{


}
