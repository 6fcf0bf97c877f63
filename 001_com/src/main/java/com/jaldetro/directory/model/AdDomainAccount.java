/*
 * Holds one configured account's credentials and the outcome of the last check on it. Identity is
 * the lower-cased NETBIOS\login key, which both equals and hashCode use, so sets and maps treat
 * accounts that differ only in case as one. findPrimaryAccount picks the account to use from a
 * domain's list. Status, error code and subcomponent start as "unknown", NONE, NONE and 0 until
 * set.
 */
package com.jaldetro.directory.model;

import com.jaldetro.directory.exception.InvalidADDomainConfigException.ErrorCode;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An account configured for a domain, with its credentials and the status the location optimizer
 * last gave it ("active", "error" or "unknown").
 */
public class AdDomainAccount {

    private String netbiosName;
    private String loginName;
    /**
     * The same array is stored and returned with no copy, so clearing it through any holder clears
     * it for all of them.
     */
    private char[] password;
    private boolean primary;
    private String imageOrgUnit;
    private String status = "unknown";
    private ErrorCode errorCode = ErrorCode.NONE;
    private SubComponent subComponent = SubComponent.NONE;
    private int subComponentErrorCode;

    public AdDomainAccount() {
    }

    public AdDomainAccount(String netbiosName, String loginName, char[] password) {
        this.netbiosName = netbiosName;
        this.loginName = loginName;
        this.password = password;
    }

    /**
     * The key is case-insensitive: "CORP\\Admin" and "corp\\admin" are the same account.
     */
    public static String getKey(String netbiosName, String loginName) {
        return (netbiosName + "\\" + loginName).toLowerCase(Locale.ROOT);
    }

    public String getKey() {
        return getKey(netbiosName, loginName);
    }

    /**
     * Returns the account marked primary, else the first account; null for an empty or null list.
     */
    public static AdDomainAccount findPrimaryAccount(List<AdDomainAccount> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        // When several accounts are marked primary, the earliest in list order wins. orElse
        // evaluates accounts.get(0) even when a primary account is found, which works only because
        // the check above ensures the list is not empty.
        return accounts.stream().filter(AdDomainAccount::isPrimary).findFirst().orElse(accounts.get(0));
    }

    public String getNetbiosName() {
        return netbiosName;
    }

    public void setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getImageOrgUnit() {
        return imageOrgUnit;
    }

    public void setImageOrgUnit(String imageOrgUnit) {
        this.imageOrgUnit = imageOrgUnit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public SubComponent getSubComponent() {
        return subComponent;
    }

    public void setSubComponent(SubComponent subComponent) {
        this.subComponent = subComponent;
    }

    public int getSubComponentErrorCode() {
        return subComponentErrorCode;
    }

    public void setSubComponentErrorCode(int subComponentErrorCode) {
        this.subComponentErrorCode = subComponentErrorCode;
    }

    @Override
    public boolean equals(Object obj) {
        // The key comes from mutable fields, so changing netbiosName or loginName after the
        // account is put in a HashSet or HashMap changes its hash, and the account can no longer
        // be found there.
        return obj instanceof AdDomainAccount && Objects.equals(getKey(), ((AdDomainAccount) obj).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Leaves the password out.
     */
    @Override
    public String toString() {
        return "AdDomainAccount [" + netbiosName + "\\" + loginName + ", primary=" + primary + ", status=" + status + "]";
    }
}
