/*
 * Stateless root element class: an instance marshals to an empty
 * RefreshStorageDrsRecommendationResponse element and carries no data back.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RefreshStorageDrsRecommendationResponse")
public class RefreshStorageDrsRecommendationResponse
    implements Serializable
{


}
