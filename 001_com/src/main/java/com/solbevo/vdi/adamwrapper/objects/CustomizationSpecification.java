/*
 * Carries one customization specification as a mutable bean. It holds the identifying names, owner
 * details, the administrator password in cipher form, the time zone, the auto-logon settings, the
 * commands, and the DNs of the desktops that use it. With no constructor taking arguments, every
 * field starts null, 0 or false and is filled through setters that store values without checks.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;
import java.util.Set;

/**
 * A Windows customization specification machines of a pool are prepared with (an entry of
 * class pae-CustomizationSpecification). The local administrator password is kept as its cipher
 * string.
 */
public class CustomizationSpecification {

    private String cn;
    private String name;
    private String description;
    private String ownerName;
    private String ownerOrg;
    /**
     * Only the cipher text is held; nothing in this class encrypts or decrypts it, so callers pass
     * and receive the already encoded string.
     */
    private String passwordCipherString;
    private String timeZone;
    /**
     * The attempt count and the autoLogon flag are set separately, so a nonzero count is stored
     * even while autoLogon is false.
     */
    private int autoLogonAttempts;
    private boolean autoLogon;
    private List<String> commands;
    private Set<String> associatedDesktopDNs;
    private String objectGUID;

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerOrg() {
        return ownerOrg;
    }

    public void setOwnerOrg(String ownerOrg) {
        this.ownerOrg = ownerOrg;
    }

    public String getPasswordCipherString() {
        return passwordCipherString;
    }

    public void setPasswordCipherString(String passwordCipherString) {
        this.passwordCipherString = passwordCipherString;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getAutoLogonAttempts() {
        return autoLogonAttempts;
    }

    public void setAutoLogonAttempts(int autoLogonAttempts) {
        this.autoLogonAttempts = autoLogonAttempts;
    }

    public boolean isAutoLogon() {
        return autoLogon;
    }

    public void setAutoLogon(boolean autoLogon) {
        this.autoLogon = autoLogon;
    }

    public List<String> getCommands() {
        return commands;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getCommands; a null argument makes getCommands return null.
     */
    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public Set<String> getAssociatedDesktopDNs() {
        return associatedDesktopDNs;
    }

    /**
     * Likewise keeps the given set by reference, so adding or removing DNs in it later changes
     * what getAssociatedDesktopDNs returns.
     */
    public void setAssociatedDesktopDNs(Set<String> associatedDesktopDNs) {
        this.associatedDesktopDNs = associatedDesktopDNs;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

}
