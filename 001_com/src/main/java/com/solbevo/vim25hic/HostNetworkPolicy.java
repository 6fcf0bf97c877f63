package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNetworkPolicy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNetworkPolicy">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *       <sequence>
 *         <element name="security" type="{urn:vim25}HostNetworkSecurityPolicy" minOccurs="0"/>
 *         <element name="nicTeaming" type="{urn:vim25}HostNicTeamingPolicy" minOccurs="0"/>
 *         <element name="offloadPolicy" type="{urn:vim25}HostNetOffloadCapabilities" minOccurs="0"/>
 *         <element name="shapingPolicy" type="{urn:vim25}HostNetworkTrafficShapingPolicy" minOccurs="0"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNetworkPolicy", propOrder = {
    "security",
    "nicTeaming",
    "offloadPolicy",
    "shapingPolicy"
})
public class HostNetworkPolicy
    extends DynamicData
    implements Serializable
{

    // All four policies are optional in the schema, so each field is null when its element was
    // absent. Setting one back to null drops that element on the next marshal.
    protected HostNetworkSecurityPolicy security;
    protected HostNicTeamingPolicy nicTeaming;
    protected HostNetOffloadCapabilities offloadPolicy;
    protected HostNetworkTrafficShapingPolicy shapingPolicy;

    /**
     * Gets the value of the security property.
     * 
     * @return
     *     possible object is
     *     {@link HostNetworkSecurityPolicy }
     *     
     */
    public HostNetworkSecurityPolicy getSecurity() {
        // May return null, so check it before reading any nested setting.
        return security;
    }

    /**
     * Sets the value of the security property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNetworkSecurityPolicy }
     *     
     */
    public void setSecurity(HostNetworkSecurityPolicy value) {
        // Stores the reference as given, so later changes to the passed object are seen here too.
        this.security = value;
    }

    /**
     * Gets the value of the nicTeaming property.
     * 
     * @return
     *     possible object is
     *     {@link HostNicTeamingPolicy }
     *     
     */
    public HostNicTeamingPolicy getNicTeaming() {
        return nicTeaming;
    }

    /**
     * Sets the value of the nicTeaming property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNicTeamingPolicy }
     *     
     */
    public void setNicTeaming(HostNicTeamingPolicy value) {
        this.nicTeaming = value;
    }

    /**
     * Gets the value of the offloadPolicy property.
     * 
     * @return
     *     possible object is
     *     {@link HostNetOffloadCapabilities }
     *     
     */
    public HostNetOffloadCapabilities getOffloadPolicy() {
        // The field is named offloadPolicy but holds a HostNetOffloadCapabilities. Under FIELD
        // access with no element name set, the XML element name follows the field name.
        return offloadPolicy;
    }

    /**
     * Sets the value of the offloadPolicy property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNetOffloadCapabilities }
     *     
     */
    public void setOffloadPolicy(HostNetOffloadCapabilities value) {
        this.offloadPolicy = value;
    }

    /**
     * Gets the value of the shapingPolicy property.
     * 
     * @return
     *     possible object is
     *     {@link HostNetworkTrafficShapingPolicy }
     *     
     */
    public HostNetworkTrafficShapingPolicy getShapingPolicy() {
        return shapingPolicy;
    }

    /**
     * Sets the value of the shapingPolicy property.
     * 
     * @param value
     *     allowed object is
     *     {@link HostNetworkTrafficShapingPolicy }
     *     
     */
    public void setShapingPolicy(HostNetworkTrafficShapingPolicy value) {
        // Passing null removes shapingPolicy from the next marshalled message rather than sending
        // an empty policy.
        this.shapingPolicy = value;
    }

}
