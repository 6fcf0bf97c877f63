package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Customization fault thrown when passwords cannot be decrypted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CannotDecryptPasswords")
public class CannotDecryptPasswords
   extends CustomizationFault
   implements Serializable
{

}
