package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         The GeneralHostWarningEvent data object type contains information
 *         about a warning event logged by the host.
 *       
 * 
 * <p>Java class for GeneralHostWarningEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="GeneralHostWarningEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}GeneralEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GeneralHostWarningEvent")
public class GeneralHostWarningEvent
    extends GeneralEvent
    implements Serializable
{


}
