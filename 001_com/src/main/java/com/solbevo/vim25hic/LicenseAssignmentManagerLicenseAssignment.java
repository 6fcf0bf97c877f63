/*
 * Pairs an entity display name with a LicenseManagerLicenseInfo, and JAXB reads and writes both
 * directly through the two fields. The getters and setters only pass values through, with no
 * validation and no copying, so caller and bean share the same LicenseManagerLicenseInfo object.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output order, entityDisplayName before assignedLicense, and must name each
 * bound field exactly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseAssignmentManagerLicenseAssignment", propOrder = {
    "entityDisplayName",
    "assignedLicense"
})
public class LicenseAssignmentManagerLicenseAssignment
    extends DynamicData
    implements Serializable
{

    protected String entityDisplayName;
    protected LicenseManagerLicenseInfo assignedLicense;

    public String getEntityDisplayName() {
        return entityDisplayName;
    }

    public void setEntityDisplayName(String value) {
        this.entityDisplayName = value;
    }

    public LicenseManagerLicenseInfo getAssignedLicense() {
        return assignedLicense;
    }

    public void setAssignedLicense(LicenseManagerLicenseInfo value) {
        this.assignedLicense = value;
    }

}
