/*
 * JAXB-bound DynamicData subclass that carries one flag, serverAccessible, under the
 * HttpNfcLeaseProbeResult XML type.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HttpNfcLeaseProbeResult", propOrder = {
    "serverAccessible"
})
public class HttpNfcLeaseProbeResult
    extends DynamicData
    implements Serializable
{

    // Primitive boolean, so it reads false until set and cannot be null; an unset value and false
    // look the same.
    protected boolean serverAccessible;

    /**
     * Gets the value of the serverAccessible property.
     * 
     */
    public boolean isServerAccessible() {
        return serverAccessible;
    }

    /**
     * Sets the value of the serverAccessible property.
     * 
     */
    public void setServerAccessible(boolean value) {
        this.serverAccessible = value;
    }

}
