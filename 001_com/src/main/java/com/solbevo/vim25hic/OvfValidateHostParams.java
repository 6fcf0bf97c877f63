/*
 * Binds the XML type OvfValidateHostParams to an OvfManagerCommonParams subclass that declares no
 * fields, so its content is entirely inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfValidateHostParams")
public class OvfValidateHostParams
    extends OvfManagerCommonParams
    implements Serializable
{


}
