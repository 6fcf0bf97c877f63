/*
 * Empty root element MergePermissionsResponse with an anonymous XML type; an instance carries no
 * values, so its presence is its only content.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MergePermissionsResponse")
public class MergePermissionsResponse
    implements Serializable
{


}
