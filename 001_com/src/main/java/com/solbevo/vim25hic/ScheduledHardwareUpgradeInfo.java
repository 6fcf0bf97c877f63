/*
 * Holds four optional values that JAXB maps to and from the ScheduledHardwareUpgradeInfo XML type.
 * Fields are bound directly and written as elements in the propOrder sequence. None is marked
 * required, so any of them may be null, and JAXB leaves a null field out when marshalling.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduledHardwareUpgradeInfo", propOrder = {
    "upgradePolicy",
    "versionKey",
    "scheduledHardwareUpgradeStatus",
    "fault"
})
public class ScheduledHardwareUpgradeInfo
    extends DynamicData
    implements Serializable
{

    // The three string fields are kept as plain text with no check on their allowed values, so
    // callers must supply whatever the schema expects.
    protected String upgradePolicy;
    protected String versionKey;
    protected String scheduledHardwareUpgradeStatus;
    protected LocalizedMethodFault fault;

    public String getUpgradePolicy() {
        return upgradePolicy;
    }

    public void setUpgradePolicy(String value) {
        this.upgradePolicy = value;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public void setVersionKey(String value) {
        this.versionKey = value;
    }

    public String getScheduledHardwareUpgradeStatus() {
        return scheduledHardwareUpgradeStatus;
    }

    public void setScheduledHardwareUpgradeStatus(String value) {
        this.scheduledHardwareUpgradeStatus = value;
    }

    public LocalizedMethodFault getFault() {
        return fault;
    }

    public void setFault(LocalizedMethodFault value) {
        this.fault = value;
    }

}
