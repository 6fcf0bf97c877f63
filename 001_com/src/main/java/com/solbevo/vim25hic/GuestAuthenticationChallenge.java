package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GuestAuthenticationChallenge complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuestAuthenticationChallenge", propOrder = {
    "serverChallenge",
    "sessionID"
})
public class GuestAuthenticationChallenge
    extends GuestOperationsFault
    implements Serializable
{

    // Declared as the base GuestAuthentication. The concrete subclass arrives through xsi:type and
    // is resolved through the @XmlSeeAlso list on GuestAuthentication.
    @XmlElement(required = true)
    protected GuestAuthentication serverChallenge;
    // A primitive long, so it is always marshalled and an absent element reads as 0. A sessionID
    // of 0 cannot be told apart from a missing one.
    protected long sessionID;

    /**
     * Gets the value of the serverChallenge property.
     * 
     * @return
     *     possible object is
     *     {@link GuestAuthentication }
     *     
     */
    public GuestAuthentication getServerChallenge() {
        return serverChallenge;
    }

    /**
     * Sets the value of the serverChallenge property.
     * 
     * @param value
     *     allowed object is
     *     {@link GuestAuthentication }
     *     
     */
    public void setServerChallenge(GuestAuthentication value) {
        this.serverChallenge = value;
    }

    /**
     * Gets the value of the sessionID property.
     * 
     */
    public long getSessionID() {
        return sessionID;
    }

    /**
     * Sets the value of the sessionID property.
     * 
     */
    public void setSessionID(long value) {
        this.sessionID = value;
    }

}
