/*
 * Carries a single capability flag, bound by field under the ScsiLunCapabilities XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScsiLunCapabilities", propOrder = {
    "updateDisplayNameSupported"
})
public class ScsiLunCapabilities
    extends DynamicData
    implements Serializable
{

    // A primitive boolean defaults to false, so an absent element and an explicit false read the
    // same after unmarshalling.
    protected boolean updateDisplayNameSupported;

    public boolean isUpdateDisplayNameSupported() {
        return updateDisplayNameSupported;
    }

    public void setUpdateDisplayNameSupported(boolean value) {
        this.updateDisplayNameSupported = value;
    }

}
