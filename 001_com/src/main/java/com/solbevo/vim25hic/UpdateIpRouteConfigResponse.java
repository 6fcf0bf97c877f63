/*
 * Maps the XML root element UpdateIpRouteConfigResponse to a Java object that holds no data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element annotation lets JAXB marshal and unmarshal an instance by itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateIpRouteConfigResponse")
public class UpdateIpRouteConfigResponse
    implements Serializable
{


}
