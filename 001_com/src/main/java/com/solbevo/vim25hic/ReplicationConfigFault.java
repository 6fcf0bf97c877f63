package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ReplicationConfigFault complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ReplicationConfigFault"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:internalvim25}ReplicationFault"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationConfigFault")
@XmlSeeAlso({ ReplicationDiskConfigFault.class, ReplicationVmConfigFault.class })
public class ReplicationConfigFault extends ReplicationFault implements
    Serializable {

}
