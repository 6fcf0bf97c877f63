/*
 * Holds the status of one directory domain account, identified by its NetBIOS name and login name,
 * along with primary and active flags, error details, an optional AdUser and an expiry time.
 * Setters return this so calls can be chained. Equality, hashing and getKey use only the two
 * names, so two statuses for the same account are equal whatever their flags or errors. The static
 * COMPARATOR orders statuses by their flags, and isStale with updateValidUntil tracks whether the
 * entry has outlived its time to live.
 */
package com.jaldetro.directory.model;

import com.jaldetro.directory.exception.InvalidADDomainConfigException;
import com.jaldetro.directory.exception.InvalidADDomainConfigException.ErrorCode;

import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AdDomainAccountStatus {

	protected String netbiosName;
	protected String loginName;
	protected String imageOrgUnit;
	protected boolean isPrimary = false;
	protected boolean isActive = false;
	protected InvalidADDomainConfigException.ErrorCode errorCode = InvalidADDomainConfigException.ErrorCode.NONE;
	protected SubComponent subComponent = SubComponent.NONE;
	/**
	 * Shown by toString only when subComponent is not NONE; it defaults to 0.
	 */
	protected int subComponentErrorCode;
	protected AdUser adUser;

	/**
	 * Absolute expiry time in epoch milliseconds; 0 means the entry never goes stale.
	 */
	protected long validUntil;

	/**
	 * Sets the expiry ttlSecs from now, e.g. 60 gives validUntil = now + 60000 ms; both names stay
	 * null until set.
	 */
	public AdDomainAccountStatus(long ttlSecs) {
		this.validUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ttlSecs);
	}

	/**
	 * Copies the names and primary flag from the account and marks the status active; validUntil
	 * stays 0, so this status never goes stale unless updateValidUntil is called.
	 */
	public AdDomainAccountStatus(AdDomainAccount account) {
		this.netbiosName = account.getNetbiosName();
		this.loginName = account.getLoginName();
		this.isPrimary = account.isPrimary();
		this.isActive = true;
	}

	public String getNetbiosName() {
		return this.netbiosName;
	}

	public AdDomainAccountStatus setNetbiosName(String netbiosName) {
		this.netbiosName = netbiosName;
		return this;
	}

	public String getLoginName() {
		return this.loginName;
	}

	public AdDomainAccountStatus setLoginName(String loginName) {
		this.loginName = loginName;
		return this;
	}

	/**
	 * @return the imageOrgUnit
	 */
	public String getImageOrgUnit() {
		return this.imageOrgUnit;
	}

	/**
	 * @param imageOrgUnit the imageOrgUnit to set
	 */
	public AdDomainAccountStatus setImageOrgUnit(String imageOrgUnit) {
		this.imageOrgUnit = imageOrgUnit;
		return this;
	}

	public boolean isPrimary() {
		return this.isPrimary;
	}

	public AdDomainAccountStatus setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
		return this;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public AdDomainAccountStatus setActive(boolean isActive) {
		this.isActive = isActive;
		return this;
	}

	public ErrorCode getErrorCode() {
		return this.errorCode;
	}

	public AdDomainAccountStatus setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public SubComponent getSubComponent() {
		return this.subComponent;
	}

	public AdDomainAccountStatus setSubComponent(SubComponent subComponent) {
		this.subComponent = subComponent;
		return this;
	}

	public int getSubComponentErrorCode() {
		return this.subComponentErrorCode;
	}

	public AdDomainAccountStatus setSubComponentErrorCode(int subComponentErrorCode) {
		this.subComponentErrorCode = subComponentErrorCode;
		return this;
	}

	public AdUser getAdUser() {
		return this.adUser;
	}

	public AdDomainAccountStatus setAdUser(AdUser adUser) {
		this.adUser = adUser;
		return this;
	}

	public boolean isStale() {
		// if validUntil is 0 the status entry is valid forever
		if(this.validUntil == 0) {
			return false;
		} else {
			// Stale once the current time has passed validUntil.
			return (this.validUntil - System.currentTimeMillis() < 0);
		}
	}

	/**
	 * Unlike the 0 default, updateValidUntil(0) sets validUntil to the current time, so the entry
	 * turns stale after the next millisecond rather than never.
	 */
	public AdDomainAccountStatus updateValidUntil(long ttlSecs) {
		this.validUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ttlSecs);
		return this;
	}

	/**
	 * Joins the names with one backslash, e.g. CORP and svc give CORP\svc; a null field prints as
	 * "null".
	 */
	public String getDisplayName() {
		return this.netbiosName + "\\" + this.loginName;
	}

	public String getKey() {
		return getKey(this.netbiosName, this.loginName);
	}

	/**
	 * Delegates to AdDomainAccount.getKey so a status and an account with the same names share one
	 * key.
	 */
	public static String getKey(String netbiosName, String loginName) {
		return AdDomainAccount.getKey(netbiosName, loginName);
	}

	public static String getKey(AdDomainAccount acct) {
		return getKey(acct.getNetbiosName(), acct.getLoginName());
	}

    /**
     * Puts active entries before inactive ones, then primary before non-primary, because negating
     * Boolean.compare sorts true first. An active non-primary status comes before an inactive
     * primary one, and entries with the same two flags compare as 0.
     */
    public static final Comparator<AdDomainAccountStatus> COMPARATOR =
                                    (AdDomainAccountStatus acct1, AdDomainAccountStatus acct2) -> {
        int comp = -Boolean.compare(acct1.isActive(), acct2.isActive());
        if (comp == 0) {
            comp = -Boolean.compare(acct1.isPrimary(), acct2.isPrimary());
        }
        return comp;
    };

    @Override
    public int hashCode() {
        // Hashes only the two names, matching equals.
        return Objects.hash(netbiosName, loginName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Needs an exact class match, so a subclass instance never equals a base instance with the
        // same names.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AdDomainAccountStatus other = (AdDomainAccountStatus) obj;
        return Objects.equals(netbiosName, other.getNetbiosName()) 
        		&& Objects.equals(loginName, other.getLoginName());
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdDomainAccountStatus [netbiosName=");
		builder.append(this.netbiosName);
		builder.append(", loginName=");
		builder.append(this.loginName);
		builder.append(", isPrimary=");
		builder.append(this.isPrimary);
		builder.append(", isActive=");
		builder.append(this.isActive);
		builder.append(", isStale=");
		// isStale is worked out at call time, so the printed value can differ between calls.
		builder.append(this.isStale());
		if (this.adUser != null) {
			builder.append(", adUser=");
			builder.append(this.adUser);
		}
		// Optional parts are appended only when they differ from their defaults, which keeps the
		// usual output short.
		if (this.errorCode != ErrorCode.NONE) {
			builder.append(", errorCode=");
			builder.append(this.errorCode);
		}
		if (this.subComponent != SubComponent.NONE) {
			builder.append(", subComponent=");
			builder.append(this.subComponent);
			builder.append(", subComponentErrorCode=");
			builder.append(this.subComponentErrorCode);
		}
		if (StringUtils.isNotBlank(this.imageOrgUnit)) {
			builder.append(", imageOrgUnit=");
			builder.append(this.imageOrgUnit);
		}
		builder.append("]");
		return builder.toString();
	}

}
