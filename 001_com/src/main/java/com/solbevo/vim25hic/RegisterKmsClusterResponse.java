/*
 * Has no fields; the RegisterKmsClusterResponse root element is empty whenever this class is
 * marshalled or unmarshalled.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RegisterKmsClusterResponse")
public class RegisterKmsClusterResponse
    implements Serializable
{


}
