/*
 * Stateless root element class: marshalling writes an empty RefreshRecommendationResponse element,
 * and unmarshalling reads nothing into it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshRecommendationResponse")
public class RefreshRecommendationResponse
    implements Serializable
{


}
