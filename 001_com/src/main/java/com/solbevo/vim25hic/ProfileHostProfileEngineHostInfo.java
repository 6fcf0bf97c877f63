package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ProfileHostProfileEngineHostInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProfileHostProfileEngineHostInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="capability" type="{urn:vim25}HostCapability" minOccurs="0"/>
 *         &lt;element name="config" type="{urn:vim25}HostConfigInfo" minOccurs="0"/>
 *         &lt;element name="userAccount" type="{urn:vim25}UserSearchResult" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="portgroupInfo" type="{urn:vim25}ProfileHostProfileEngineDvPortgroupInfo" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="permission" type="{urn:vim25}Permission" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="role" type="{urn:vim25}AuthorizationRole" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="extension" type="{urn:vim25}Extension" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="agentVmDatastoreName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="agentVmNetworkName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileHostProfileEngineHostInfo", propOrder = { "capability",
        "config", "userAccount", "portgroupInfo", "permission", "role",
        "extension", "agentVmDatastoreName", "agentVmNetworkName" })
public class ProfileHostProfileEngineHostInfo extends DynamicData implements
        Serializable {

    // Every element of this type is optional. A fresh instance with nothing set is still valid and
    // marshals as an element with no children.
    protected HostCapability capability;
    // This config holds a HostConfigInfo. It shares only its name with the config field of
    // ProfileHostProfileEngineDvPortgroupInfo, which holds a DVPortgroupConfigInfo.
    protected HostConfigInfo config;
    // XML order comes from propOrder: the two single values, then the five lists, then the two
    // names. Reordering these declarations changes nothing; editing propOrder reorders the output.
    protected List<UserSearchResult> userAccount;
    // Each entry carries its own optional config and port keys.
    protected List<ProfileHostProfileEngineDvPortgroupInfo> portgroupInfo;
    protected List<Permission> permission;
    protected List<AuthorizationRole> role;
    // The field name extension is also the element name written for each entry.
    protected List<Extension> extension;
    // The two name strings come last in the XML, and a null leaves each one out.
    protected String agentVmDatastoreName;
    protected String agentVmNetworkName;

    /**
     * Gets the value of the capability property.
     * 
     * @return possible object is {@link HostCapability }
     * 
     */
    public HostCapability getCapability() {
        return capability;
    }

    /**
     * Sets the value of the capability property.
     * 
     * @param value
     *            allowed object is {@link HostCapability }
     * 
     */
    public void setCapability(HostCapability value) {
        // Null removes capability from the output; the other elements are unaffected.
        this.capability = value;
    }

    /**
     * Gets the value of the config property.
     * 
     * @return possible object is {@link HostConfigInfo }
     * 
     */
    public HostConfigInfo getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *            allowed object is {@link HostConfigInfo }
     * 
     */
    public void setConfig(HostConfigInfo value) {
        this.config = value;
    }

    /**
     * Gets the value of the userAccount property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the userAccount property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getUserAccount().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserSearchResult }
     * 
     * 
     */
    public List<UserSearchResult> getUserAccount() {
        // Each list getter here creates an empty list on first call. JAXB fills or reads these
        // fields directly and never goes through the getters.
        if (userAccount == null) {
            userAccount = new ArrayList<UserSearchResult>();
        }
        return this.userAccount;
    }

    /**
     * Gets the value of the portgroupInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the portgroupInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPortgroupInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProfileHostProfileEngineDvPortgroupInfo }
     * 
     * 
     */
    public List<ProfileHostProfileEngineDvPortgroupInfo> getPortgroupInfo() {
        // Entries are written in insertion order, after all userAccount entries.
        if (portgroupInfo == null) {
            portgroupInfo = new ArrayList<ProfileHostProfileEngineDvPortgroupInfo>();
        }
        return this.portgroupInfo;
    }

    /**
     * Gets the value of the permission property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the permission property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPermission().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Permission }
     * 
     * 
     */
    public List<Permission> getPermission() {
        // This returns the live list; there is no setter to replace it.
        if (permission == null) {
            permission = new ArrayList<Permission>();
        }
        return this.permission;
    }

    /**
     * Gets the value of the role property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the role property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getRole().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AuthorizationRole }
     * 
     * 
     */
    public List<AuthorizationRole> getRole() {
        // The same lazy pattern applies; the field may still be null if this was never called.
        if (role == null) {
            role = new ArrayList<AuthorizationRole>();
        }
        return this.role;
    }

    /**
     * Gets the value of the extension property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the extension property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getExtension().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Extension }
     * 
     * 
     */
    public List<Extension> getExtension() {
        // Extension entries are written after roles and before the two name strings.
        if (extension == null) {
            extension = new ArrayList<Extension>();
        }
        return this.extension;
    }

    /**
     * Gets the value of the agentVmDatastoreName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAgentVmDatastoreName() {
        return agentVmDatastoreName;
    }

    /**
     * Sets the value of the agentVmDatastoreName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAgentVmDatastoreName(String value) {
        // Null removes the element, while an empty string is still written as an empty element.
        this.agentVmDatastoreName = value;
    }

    /**
     * Gets the value of the agentVmNetworkName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAgentVmNetworkName() {
        return agentVmNetworkName;
    }

    /**
     * Sets the value of the agentVmNetworkName property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAgentVmNetworkName(String value) {
        // As with the datastore name, null omits the element and an empty string does not.
        this.agentVmNetworkName = value;
    }

}
