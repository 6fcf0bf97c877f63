package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LegacyNetworkInterfaceInUse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="LegacyNetworkInterfaceInUse">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}CannotAccessNetwork">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LegacyNetworkInterfaceInUse")
public class LegacyNetworkInterfaceInUse extends CannotAccessNetwork implements
      java.io.Serializable {}
