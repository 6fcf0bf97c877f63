/*
 * Customization fault subtype that adds one required element, uncustomizableGuestOS, written after
 * the data CustomizationFault already carries. The string is stored and returned as is, with no
 * checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UncustomizableGuest", propOrder = {
    "uncustomizableGuestOS"
})
public class UncustomizableGuest
    extends CustomizationFault
    implements Serializable
{

    @XmlElement(required = true)
    protected String uncustomizableGuestOS;

    public String getUncustomizableGuestOS() {
        return uncustomizableGuestOS;
    }

    public void setUncustomizableGuestOS(String value) {
        this.uncustomizableGuestOS = value;
    }

}
