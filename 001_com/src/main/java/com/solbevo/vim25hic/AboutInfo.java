/*
 * Holds three strings that describe a server: its version, API type and instance UUID. JAXB binds
 * them, and each has a plain getter and setter with no checks or defaults, so any of them may be
 * null.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the protected fields directly, bypassing the accessors,
 * and propOrder fixes the XML element order as version, apiType, instanceUuid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AboutInfo", propOrder = {
    "version",
    "apiType",
    "instanceUuid"
})
public class AboutInfo
    extends DynamicData
    implements Serializable
{

    protected String version;
    protected String apiType;
    protected String instanceUuid;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String value) {
        this.apiType = value;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String value) {
        this.instanceUuid = value;
    }

}
