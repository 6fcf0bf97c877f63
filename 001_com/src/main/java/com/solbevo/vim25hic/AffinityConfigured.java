/*
 * MigrationFault subtype that adds a required list of configured affinity strings, bound directly
 * through the field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AffinityConfigured", propOrder = { "configuredAffinity" })
public class AffinityConfigured extends MigrationFault implements Serializable
{

    @XmlElement(required = true)
    protected List<String> configuredAffinity;

    // There is no setter for this list, so callers fill the list returned here. It is created
    // empty on first access, so it is never null.
    public List<String> getConfiguredAffinity()
    {
        if (configuredAffinity == null) {
            configuredAffinity = new ArrayList<>();
        }
        return configuredAffinity;
    }

}
