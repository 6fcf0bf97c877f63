/*
 * Customization fault type that declares no fields. Its data comes from CustomizationFault, and
 * only its XML type name sets it apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnexpectedCustomizationFault")
public class UnexpectedCustomizationFault
    extends CustomizationFault
    implements Serializable
{


}
