package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Clusters with vApps cannot have DRS disabled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDisableDrsOnClustersWithVApps")
public class CannotDisableDrsOnClustersWithVApps
   extends RuntimeFault
   implements Serializable
{

}
