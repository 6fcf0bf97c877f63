/*
 * Carries the criteria for a directory search of users, groups or computers: text to match on
 * name, description, phone, email, member, UPN and GUID, each paired with a MatchType, plus
 * locations, SIDs, a result cap and a sort flag. Callers fill it through one of the constructors
 * and the setters. Readers get each criterion through its value getter and the AtStart, Contains
 * and Partial predicates, since the match types themselves have no getters. An Exact or null match
 * type makes all three predicates false, so the two cannot be told apart from outside.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashSet;
import java.util.Set;

public class DirectoryQueryParams {
    /**
     * Only AtStart and Contains count as partial in the Partial checks; Exact is never tested
     * directly.
     */
    public static enum MatchType {
        Exact,
        AtStart,
        Contains
    }

    /* Attributes */
    private boolean matchUsers = false;
    private boolean matchGroups = false;
    private boolean matchComputers = false;
    private String nameMatch = null;
    /**
     * Each MatchType field stays null until set, and null gives the same predicate results as
     * Exact.
     */
    private MatchType nameMatchType;
    private String descriptionMatch = null;
    private MatchType descriptionMatchType;
    private String phoneMatch = null;
    private MatchType phoneMatchType;
    private String emailMatch = null;
    private MatchType emailMatchType;
    /**
     * A single location from the constructors, kept apart from the locations set filled by
     * addLocation; both can be set at the same time.
     */
    private String location = null;
    private String memberMatch = null;
    private MatchType memberMatchType;
    private String upnMatch = null;
    private MatchType upnMatchType;
    private String guidMatch = null;
    private MatchType guidMatchType;
    /**
     * Null until setSidsToMatch or addSidToMatch is called, so readers see null and an empty set
     * as different states.
     */
    private Set<String> sidsToMatch = null;
    private Set<String> locations = null;
    /**
     * Set by the long constructor or setEmailOrUpn; nothing here ties it to upnMatch or
     * emailMatch.
     */
    private boolean isEmailOrUpn = false;

    /**
     * The cap of 100 and sorting turned on hold until changed through the setters; no constructor
     * touches them.
     */
    private int maxPrincipalsToReturn = 100;
    private boolean sortResultsEnabled = true;

    /**
     * Constructor
     * Match on name and description fields.
     * @param matchUsers
     * @param matchGroups
     * @param nameMatch
     * @param descriptionMatch
     * @param location
     */
    public DirectoryQueryParams(boolean matchUsers, boolean matchGroups, String nameMatch, MatchType nameMatchType,
                                String descriptionMatch, MatchType descriptionMatchType, String location) {
        this.matchUsers = matchUsers;
        this.matchGroups = matchGroups;
        this.nameMatch = nameMatch;
        this.nameMatchType = nameMatchType;
        this.descriptionMatch = descriptionMatch;
        this.descriptionMatchType = descriptionMatchType;
        this.location = location;
    }

    /**
     * Constructor
     * Match on name, description, UPN, and Email fields.
     * @param matchUsers - Flag to match on a user.
     * @param matchGroups - Flag to match on a group.
     * @param nameMatch - String to match on for the user's or group's CN.
     * @param descriptionMatch - String to match on for the user's or group's description.
     * @param location - The location to filter on.
     * @param upnMatch - String to match on for the user's UPN.
     * @param emailMatch - String to match on for the user's email address.
     * @param isEmailOrUpn - Flag to match on either UPN or email address.
     */
    public DirectoryQueryParams(boolean matchUsers, boolean matchGroups, String nameMatch, MatchType nameMatchType,
            String descriptionMatch, MatchType descriptionMatchType, String location, String upnMatch, MatchType upnMatchType, String emailMatch,
            MatchType emailMatchType, boolean isEmailOrUpn) {
        // Sets the seven shared fields through the shorter constructor before adding the UPN,
        // email and either-flag fields, so both constructors set name, description and location
        // the same way.
        this(matchUsers, matchGroups, nameMatch, nameMatchType, descriptionMatch, descriptionMatchType, location);
        this.upnMatch = upnMatch;
        this.upnMatchType = upnMatchType;
        this.emailMatch = emailMatch;
        this.emailMatchType = emailMatchType;
        this.isEmailOrUpn = isEmailOrUpn;
    }

	public int getMaxPrincipalsToReturn() {
		return maxPrincipalsToReturn;
	}

	public void setMaxPrincipalsToReturn(int maxPrincipalsToReturn) {
		this.maxPrincipalsToReturn = maxPrincipalsToReturn;
	}

	public boolean isSortResultsEnabled() {
		return sortResultsEnabled;
	}

	public void setSortResultsEnabled(boolean sortResultsEnabled) {
		this.sortResultsEnabled = sortResultsEnabled;
	}

	/**
	 * Leaves every criterion null or false, with the cap of 100 and sorting on; callers then build
	 * the query with setters.
	 */
	public DirectoryQueryParams() {
    	
    }

    public String getDescriptionMatch() {
        return this.descriptionMatch;
    }

    public void setDescriptionMatch(String descriptionMatch) {
        this.descriptionMatch = descriptionMatch;
    }

    public boolean isDescriptionMatchPartial() {
        // True for AtStart or Contains; false for Exact and for a type never set, e.g. after the
        // no-arg constructor.
        return isDescriptionMatchContains() || isDescriptionMatchAtStart();
    }

    public boolean isDescriptionMatchContains() {
        return descriptionMatchType == MatchType.Contains;
    }
    public boolean isDescriptionMatchAtStart() {
        return descriptionMatchType == MatchType.AtStart;
    }

    public void setDescriptionMatchType(MatchType type) {
        this.descriptionMatchType = type;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isMatchGroups() {
        return matchGroups;
    }


    public void setMatchGroups(boolean matchGroups) {
        this.matchGroups = matchGroups;
    }


    public boolean isMatchUsers() {
        return matchUsers;
    }


    public void setMatchUsers(boolean matchUsers) {
        this.matchUsers = matchUsers;
    }

    public String getNameMatch() {
        return nameMatch;
    }


    public void setNameMatch(String nameMatch) {
        this.nameMatch = nameMatch;
    }

    public boolean isNameMatchPartial() {
    	return isNameMatchAtStart() || isNameMatchContains();
    }

    public boolean isNameMatchContains() {
    	return nameMatchType == MatchType.Contains;
    }

    public boolean isNameMatchAtStart() {
    	return nameMatchType == MatchType.AtStart;
    }

    public void setNameMatchType(MatchType type) {
    	this.nameMatchType = type;
    }


    public String getPhoneMatch() {
        return phoneMatch;
    }


    public void setPhoneMatch(String phoneMatch) {
        this.phoneMatch = phoneMatch;
    }

    public boolean isPhoneMatchPartial() {
    	return isPhoneMatchAtStart() || isPhoneMatchContains();
    }

    public boolean isPhoneMatchContains() {
    	return phoneMatchType == MatchType.Contains;
    }

    public boolean isPhoneMatchAtStart() {
    	return phoneMatchType == MatchType.AtStart;
    }

    public void setPhoneMatchType(MatchType phoneMatchType) {
        this.phoneMatchType = phoneMatchType;
    }

    public String getEmailMatch() {
        return emailMatch;
    }


    public void setEmailMatch(String emailMatch) {
        this.emailMatch = emailMatch;
    }

    public boolean isEmailMatchPartial() {
    	return isEmailMatchAtStart() || isEmailMatchContains();
    }

    public boolean isEmailMatchContains() {
    	return emailMatchType == MatchType.Contains;
    }

    public boolean isEmailMatchAtStart() {
    	return emailMatchType == MatchType.AtStart;
    }

    public void setEmailMatchType(MatchType type) {
    	this.emailMatchType = type;
    }

    public String getMemberMatch() {
        return memberMatch;
    }


    public void setMemberMatch(String memberMatch) {
        this.memberMatch = memberMatch;
    }

    public boolean isMemberMatchPartial() {
    	return isMemberMatchAtStart() || isMemberMatchContains();
    }

    public boolean isMemberMatchContains() {
    	return memberMatchType == MatchType.Contains;
    }

    public boolean isMemberMatchAtStart() {
    	return memberMatchType == MatchType.AtStart;
    }

    public void setMemberMatchType(MatchType type) {
    	this.memberMatchType = type;
    }

    public String getUpnMatch() {
        return upnMatch;
    }


    public void setUpnMatch(String upnMatch) {
        this.upnMatch = upnMatch;
    }


    public boolean isUpnMatchPartial() {
    	return isUpnMatchAtStart() || isUpnMatchContains();
    }

    public boolean isUpnMatchContains() {
    	return upnMatchType == MatchType.Contains;
    }

    public boolean isUpnMatchAtStart() {
    	return upnMatchType == MatchType.AtStart;
    }

    public void setUpnMatchType(MatchType type) {
    	this.upnMatchType = type;
    }

    public boolean isEmailOrUpn() {
        return isEmailOrUpn;
    }

    public void setEmailOrUpn(boolean isEmailOrUpn) {
        this.isEmailOrUpn = isEmailOrUpn;
    }

    public String getGuidMatch() {
        return guidMatch;
    }

    public void setGuidMatch(String guidMatch) {
        this.guidMatch = guidMatch;
    }

    public boolean isGuidMatchPartial() {
    	return isGuidMatchAtStart() || isGuidMatchContains();
    }

    public boolean isGuidMatchContains() {
    	return guidMatchType == MatchType.Contains;
    }

    public boolean isGuidMatchAtStart() {
    	return guidMatchType == MatchType.AtStart;
    }

    public void setGuidMatchType(MatchType type) {
    	this.guidMatchType = type;
    }

    public Set<String> getLocations() {
        return locations;
    }

    /**
     * Replaces any set built by addLocation; a later addLocation then adds into the set passed
     * here.
     */
    public void setLocations(Set<String> locations) {
        this.locations = locations;
    }

    /**
     * Creates the set on first use, so getLocations stays null until a location is added or set;
     * as a HashSet it stores a duplicate once and keeps no order.
     */
    public void addLocation(String location) {
        if (this.locations == null) {
            this.locations = new HashSet<String>();
        }
        this.locations.add(location);
    }

    public Set<String> getSidsToMatch() {
        return sidsToMatch;
    }

    public void setSidsToMatch(Set<String> sidsToMatch) {
        this.sidsToMatch = sidsToMatch;
    }

    /**
     * Same lazy creation as addLocation: the first SID creates a HashSet, and a duplicate SID is
     * stored once.
     */
    public void addSidToMatch(String sid) {
        if (this.sidsToMatch == null) {
            this.sidsToMatch = new HashSet<String>();
        }
        this.sidsToMatch.add(sid);
    }

	public boolean isMatchComputers() {
		return matchComputers;
	}

	/**
	 * Computers can be requested only here; neither constructor takes this flag.
	 */
	public void setMatchComputers(boolean matchComputers) {
		this.matchComputers = matchComputers;
	}

}
