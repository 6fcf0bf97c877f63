/*
 * License event subtype that adds one available count, written after the LicenseEvent data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnlicensedVirtualMachinesFoundEvent", propOrder = {
    "available"
})
public class UnlicensedVirtualMachinesFoundEvent
    extends LicenseEvent
    implements Serializable
{

    // A primitive int, so it starts at 0 and is always written. An unset value therefore cannot be
    // told apart from a real 0.
    protected int available;

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int value) {
        this.available = value;
    }

}
