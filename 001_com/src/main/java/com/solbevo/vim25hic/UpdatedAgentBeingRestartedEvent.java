package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *  
 *                 Updated agent is being restarted
 *             
 * 
 * <p>Java class for UpdatedAgentBeingRestartedEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UpdatedAgentBeingRestartedEvent"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:hic}HostEvent"&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdatedAgentBeingRestartedEvent")
public class UpdatedAgentBeingRestartedEvent
    extends HostEvent
    implements Serializable
{


}
