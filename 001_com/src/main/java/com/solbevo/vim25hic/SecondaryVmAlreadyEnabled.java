/*
 * Extends VmFaultToleranceIssue with one instanceUuid string, bound by field under the
 * SecondaryVmAlreadyEnabled XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecondaryVmAlreadyEnabled", propOrder = {
    "instanceUuid"
})
public class SecondaryVmAlreadyEnabled
    extends VmFaultToleranceIssue
    implements Serializable
{

    // Required in the schema, but it is kept as a plain string with no format check, and
    // setInstanceUuid also accepts null.
    @XmlElement(required = true)
    protected String instanceUuid;

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String value) {
        this.instanceUuid = value;
    }

}
