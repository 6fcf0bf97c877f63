package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * memberSIDs and folderName are filled in only by the first constructor. The second constructor
 * leaves both null.
 */
public class AdamPodAdminRoleAssignment {
	private String cn;
	private String dn;
	private String folderId;
	private String podGUID;
	private String adminRoleDN;
	private String adminRoleName;
	private List<String> members;
	private String objectGUID;
	private Set<String> memberSIDs = null;
	private String folderName = null;

	/**
	 * members and folderId must not be null here, or the derived fields throw
	 * NullPointerException. An empty members list gives an empty memberSIDs set.
	 */
	public AdamPodAdminRoleAssignment(String cn, String dn, String folderId,
			String podGUID, String adminRoleDN, String adminRoleName,
			List<String> members, String objectGUID) {
		this.cn = cn;
		this.dn = dn;
		this.folderId = folderId;
		this.podGUID = podGUID;
		this.adminRoleDN = adminRoleDN;
		this.adminRoleName = adminRoleName;
		this.members = members;
		this.objectGUID = objectGUID;
		// initMemberSIDList reads members through getMembers(), so members must be assigned before
		// this line.
		memberSIDs = initMemberSIDList();
	    // isRootFolder reads both folderId and dn, so both must be assigned first. For example,
	    // "OU=Sales" gives "sales". Only the first "OU=" is removed, so "OU=A,OU=B" gives
	    // "a,ou=b".
	    folderName = isRootFolder() ? "/" : folderId.replaceFirst("(?i)OU=", "").toLowerCase();
	}
	
    /**
     * dn is built from cn and folderId. For example, cn "X" with folderId "OU=Groups" gives
     * "CN=X,OU=Groups". memberSIDs and folderName stay null, so their getters return null for
     * objects built here.
     */
    public AdamPodAdminRoleAssignment(String cn,
                                      String folderId,
                                      String podGUID,
                                      String adminRoleDN,
                                      String adminRoleName,
                                      List<String> members,
                                      String objectGUID)
    {
        this.cn = cn;
        dn = "CN=" + cn + "," + folderId;
        this.folderId = folderId;
        this.podGUID = podGUID;
        this.adminRoleDN = adminRoleDN;
        this.adminRoleName = adminRoleName;
        this.members = members;
        this.objectGUID = objectGUID;
    }

	/**
	 * CN (Common Name) is a unique identifier of an assignment. It forms part
	 * of the assignment DN.
	 */
	public String getCn() {
		return cn;
	}

	/**
	 * The Distinguished Name (DN) of the assignment.
	 */
	public String getDn() {
		return dn;
	}

	/**
	 * The DN of the folder in which the assignment is direct.
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * The GUID of the POD with which the assignment is associated.
	 */
	public String getPodGUID() {
		return podGUID;
	}

	/**
	 * The DN of the role that is used in this assignment.
	 */
	public String getAdminRoleDN() {
		return adminRoleDN;
	}

	public String getAdminRoleName() {
		return adminRoleName;
	}

	/**
	 * The DNs of the domain principals that are members of this assignment.
	 */
	public List<String> getMembers() {
		return members;
	}

	/**
	 * The GUID of the assignment object.
	 */
	public String getObjectGUID() {
		return objectGUID;
	}

	/**
	 * SIDs of the domain principals are members of this assignment.
	 */
	public Set<String> getMemberSIDs() {
		return memberSIDs;
	}
	
	/**
	 * The name of the folder in which this assignment is defined.
	 */
	public String getFolderName() {
		return folderName;
	}
    /**
     * Builds the set of member names taken from the member DNs.
     * 
     * @return an unmodifiable set of the names of the assigned members
     */
    private Set<String> initMemberSIDList()
    {
        // The result is a set, so two member DNs that give the same name leave a single entry.
        Set<String> members = new HashSet<String>();
        for (String fspDN : getMembers())
        {
            members.add(Util.nameFromDn(fspDN));
        }
        return Collections.unmodifiableSet(members);
    }

	/**
	 * Returns true if the folder where this assignment is stored is
	 * the root group folder.
	 * @return true or false
	 */
	private boolean isRootFolder() {
		String rootFolderID =  "OU=Groups";
		// This is true only when folderId equals "OU=Groups", ignoring case, and dn does not
		// contain "OU=Groups,OU=Groups" in any case.
		if (folderId.equalsIgnoreCase(rootFolderID) && !StringUtils.containsIgnoreCase(dn, "OU=Groups,OU=Groups")) {
			return true;
		} 
		return false;
	}
}
