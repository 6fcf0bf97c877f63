/*
 * JAXB-bound event type adding no fields to UpgradeEvent; only its XML type name sets it apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WarningUpgradeEvent")
public class WarningUpgradeEvent
    extends UpgradeEvent
    implements Serializable
{


}
