package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Class to manage data of AdamPodAdminRoleAssignment.
 * 
 */
public class AdamPodAdminRoleAssignmentManager extends AdamEntityManager<AdamPodAdminRoleAssignment> {

    /**
     * Id of the root folder.
     */
    private static final String ROOT_FOLDER_ID = "/";

    /**
     * LDAP attribute - "pae-GUID".
     */
    private static final String ATTR_POD_GUID = "pae-GUID";
    /**
     * LDAP attribute - "pae-AdminRoleDN".
     */
    private static final String ATTR_ADMIN_ROLE_DN = "pae-AdminRoleDN";
    /**
     * LDAP attribute - "member".
     */
    private static final String ATTR_MEMBERS = "member";


    /** Singleton instance. */
    private static AdamPodAdminRoleAssignmentManager instance = new AdamPodAdminRoleAssignmentManager();

    /** adam local pod GUID. */
    private String localPodGUID;

    /**
     * Get singleton instance
     * @return Singleton Instance
     */
    public static AdamPodAdminRoleAssignmentManager getInstance() {
        return instance;
    }

    /**
     * Private constructor prevents instantiation.
     */
    private AdamPodAdminRoleAssignmentManager() {
    
    }
    
    /**
     * Entries are searched and created with this single object class.
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-PodAdminRoleAssignment");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        // All assignments live under the global folder base DN; getGlobalAccessGroupRootDir
        // narrows this per folder.
        return ctx.getGlobalFolderBaseDN();
    }

    @Override
    protected String getEntityId(AdamPodAdminRoleAssignment folder) {
        // The CN is the entity id, which getId extends with the folder OU for entries outside the
        // root folder.
        return folder.getCn();
    }

    @Override
    protected AdamPodAdminRoleAssignment deserialize(Attributes attributes) throws ADAMServerException {
        String cn = getAttribute(attributes, "CN");
        String dn = getAttribute(attributes, "DistinguishedName");
        String podGUID = getAttribute(attributes, ATTR_POD_GUID);
        String adminRoleDN = getAttribute(attributes, ATTR_ADMIN_ROLE_DN);
        // The role name is the CN read from the role DN; getAdamPodAdminRoleAssignment matches
        // roles on it.
        String adminRoleName = getCN(null, adminRoleDN);
        List<String> members = getListAttr(attributes, ATTR_MEMBERS);
        String objectGUID = Utility.getObjectGUID(attributes);
        // The entry's own CN and the comma after it are cut out of the DN so that getCN reads the
        // parent container as the folder id.
        String folderId = getCN(null, dn.replaceFirst(Pattern.quote(cn + ","), ""));
        // assignments directly under the "Groups" container belong to the root folder
        if ("Groups".equalsIgnoreCase(folderId))
        {
        	// This must stay equal to ROOT_FOLDER_ID, because getId and
        	// getGlobalAccessGroupRootDir test for that value to pick the root DN.
        	folderId = "/";
        }
        
        return new AdamPodAdminRoleAssignment(cn, dn, folderId, podGUID, adminRoleDN,
				adminRoleName, members, objectGUID);
    }
    
    @Override
    protected String[] getEntityAttributes() {
        // The search must request every attribute that deserialize reads, or those values come
        // back missing.
        return new String[] {
                "CN",
                "DistinguishedName",
                ATTR_POD_GUID,
                ATTR_ADMIN_ROLE_DN,
                ATTR_MEMBERS,
                "objectGUID",
                "pae-PersistentGUID"

        };
    }
    
    @Override
    protected Attributes serialize(AdamPodAdminRoleAssignment assignment) {
        Attributes attributes = new BasicAttributes(true);

        // CN and DN are not written here; the DN is taken from the entity as it was read.
        addAttribute(attributes, ATTR_POD_GUID, assignment.getPodGUID());
        addAttribute(attributes, ATTR_ADMIN_ROLE_DN, assignment.getAdminRoleDN());
        addAttribute(attributes, ATTR_MEMBERS, assignment.getMembers());

        return attributes;
    }
    
    @Override
    public String getDN(VDIContext ctx, AdamPodAdminRoleAssignment entity) {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(entity != null, "entity == null");

        // The DN comes from the entity as it was read, not rebuilt from ctx; the two checks above
        // only reject nulls.
        return entity.getDn();
    }
    
    /**
     * Get LocalPod AdamPodAdminRoleAssignment in a folder.
     * @param ctx VDI context
     * @param folderId folder ID
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getLocalPodAssignmentsOnFolder(
                                            VDIContext ctx, String folderId) throws ADAMServerException {
        // Uses the cached local pod GUID and the default of cleansing conflicts.
        return getPodAssignmentsOnFolder(ctx, folderId, getLocalPodGuid(ctx));
    }
    
    /**
     * Get adam local pod GUID.
     * @param ctx VDI context
     * @return local pod GUID
     * @throws ADAMServerException if the directory operation fails
     */
    public String getLocalPodGuid(VDIContext ctx) throws ADAMServerException {
        // The GUID is fetched once and then kept for the life of the singleton. A null result is
        // fetched again on the next call.
        if (this.localPodGUID == null) {
            this.localPodGUID = AdamLMVCommonConfigManager.Factory.getInstance().
                getPodGUID(ctx);
        }
        
        return this.localPodGUID;
    }
    
    /**
     * Get LocalPod AdamPodAdminRoleAssignment in a folder.
     * @param ctx VDI context
     * @param folderId folder ID
     * @param cleanseConflicts if or not cleanse conflicts
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getLocalPodAssignmentsOnFolder(VDIContext ctx, String folderId,
    		boolean cleanseConflicts) throws ADAMServerException 
    {
    	return getPodAssignmentsOnFolder(ctx, folderId, getLocalPodGuid(ctx), cleanseConflicts);
    }
    

    /**
     * Get AdamPodAdminRoleAssignment in a folder.
     * @param ctx VDI context
     * @param folderId folder ID
     * @param podGUID Pod Guid
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getPodAssignmentsOnFolder(VDIContext ctx, String folderId, String podGUID) throws ADAMServerException {
        // Conflict cleansing defaults to on.
        return getPodAssignmentsOnFolder(ctx, folderId, podGUID, true);
    }
    
    /**
     * Get AdamPodAdminRoleAssignment in a folder.
     * @param ctx VDI context
     * @param folderId folder ID
     * @param podGUID Pod Guid
     * @param cleanseConflicts if or not cleanse conflicts
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getPodAssignmentsOnFolder(VDIContext ctx, String folderId, String podGUID,
                    boolean cleanseConflicts) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        
        String rootDir = getGlobalAccessGroupRootDir(ctx, folderId);
        // Only entries whose pod GUID equals podGUID match, and the attribute is compared
        // case-insensitively.
        Attributes filters = new BasicAttributes(ATTR_POD_GUID, podGUID, true);
                
        // The search starts at the folder's OU, or at the global base for the root folder.
        return search(ctx, filters, null, getObjectClass(), rootDir, 2000, cleanseConflicts);
    } 
    

    /**
     * Get global access base dn.
     * @param ctx VDI context.
     * @param folderId folderId
     * @return global access based dn
     */
    public String getGlobalAccessGroupRootDir(VDIContext ctx, String folderId) {
    	String rootDir = getRootDir(ctx);
        // Null and "/" both mean the root folder, so the base DN is used unchanged. With base B,
        // folder "f1" gives "OU=f1,B".
        if (folderId != null && !ROOT_FOLDER_ID.equals(folderId)) 
        {
        	rootDir = "OU=" + folderId + "," + rootDir;
        }
        
        return rootDir;
    } 
    
    /**
     * Get all AdamPodAdminRoleAssignment in a folder.
     * @param ctx VDI context
     * @param folderId folder ID
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getAllAssignmentsOnFolder(VDIContext ctx, String folderId) throws ADAMServerException { 
        Utility.validateArgument(ctx != null, "ctx == null");
        
        String rootDir = getGlobalAccessGroupRootDir(ctx, folderId);
        // No attribute filter is used, so assignments of every pod in the folder are returned.
        return search(ctx, null, null, getObjectClass(), rootDir, 2000, true);
    }
    

    /**
     * Add members to ADAM AdamPodAdminRoleAssignment.
     *
     * @param ctx ldap context.
     * @param id AdamPodAdminRoleAssignment id.
     * @param members member DNs
     * @param globalFolderId folder id of folder
     * @throws ADAMServerException if the directory operation fails
     */
    public void addMembers(VDIContext ctx, String id, Collection<String> members, String globalFolderId) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_MEMBERS, members);
        // The id is made relative to the folder before the members are appended to the existing
        // values.
        id = getId(id, globalFolderId);

        // Members are added to the current values; none are removed.
        append(ctx, id, attributes);
    }    
    
    /**
     * Remove members from ADAM AdamPodAdminRoleAssignment.
     *
     * @param ctx ldap context.
     * @param id AdamPodAdminRoleAssignment id.
     * @param deleteMembers member DNs.
     * @param globalFolderId folder id of folder
     * @throws ADAMServerException if the directory operation fails
     */
    public void removeMembers(VDIContext ctx, String id, Collection<String> deleteMembers, String globalFolderId) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_MEMBERS, deleteMembers);

        id = getId(id, globalFolderId);
        // Only the listed members are taken away; the others are kept.
        remove(ctx, id, attributes);
    }  
    
    /**
     * Remove PodAdminRoleAssignment from the folder.
     * @param ctx vdi context
     * @param id pod admin role assignment id
     * @param globalFolderId global folder id
     * @throws ADAMServerException if the removal fails
     */
    public void removePodAdminRoleAssignment(VDIContext ctx, String id, String globalFolderId) throws ADAMServerException {
        id = getId(id, globalFolderId);        
        delete(ctx, id);
    }

    /**
     * Remove PodAdminRoleAssignments from the folder.
     * @param ctx vdi context
     * @param ids list of pod admin role assignments
     * @param globalFolderId global folder id
     * @throws ADAMServerException if the removal fails
     */    
    public void removePodAdminRoleAssignments(VDIContext ctx, List<String> ids, String globalFolderId) throws ADAMServerException {
    
        List<String> assignmentIds = new ArrayList<String>();
        for (String id : ids) {
            id = getId(id, globalFolderId);
            assignmentIds.add(id);
        }
        
        // All ids are resolved first and then passed to delete in a single call.
        delete(ctx, assignmentIds);      
    }
    
    /**
     * Get AdamPodAdminRoleAssignment from adam.
     * @param ctx VDI context
     * @param adamFolderId The folder id where AdamPodAdminRoleAssignment belongs to.
     * @param roleCn The role cn
     * @return AdamPodAdminRoleAssignment if found, otherwise null.
     * @throws ADAMServerException if the directory operation fails
     */
    public AdamPodAdminRoleAssignment getAdamPodAdminRoleAssignment(VDIContext ctx,
        String adamFolderId, String roleCn)
        throws ADAMServerException {
        AdamPodAdminRoleAssignment podAdminRoleAssignment = null;
        
        List<AdamPodAdminRoleAssignment> assignments =
            getLocalPodAssignmentsOnFolder(ctx, adamFolderId);
        
        for (AdamPodAdminRoleAssignment assignment : assignments) {
            // The role name is compared case-insensitively, and the first match wins. The method
            // returns null when no assignment matches.
            if (assignment.getAdminRoleName().equalsIgnoreCase(roleCn)) {
                podAdminRoleAssignment = assignment;
                break;
            }
        }
        
        return podAdminRoleAssignment;
    }
    
    /**
     * Get all AdamPodAdminRoleAssignment of the local pod.
     * @param ctx VDI context
     * @return list of AdamPodAdminRoleAssignment
     * @throws ADAMServerException if the directory operation fails
     */
    public List<AdamPodAdminRoleAssignment> getAllLocalAdamPodAdminRoleAssignment(VDIContext ctx)
        throws ADAMServerException {
        String localPodGuid = getLocalPodGuid(ctx);
        StringBuilder sb = new StringBuilder();
    
        // This builds "(&(pae-GUID=<guid>))". It is a subtree search from the global base, so it
        // spans every folder, unlike the per-folder searches.
        sb.append("(&").append("(");
        sb.append(ATTR_POD_GUID).append("=").append(localPodGuid).append(")");
        sb.append(")");
        
        return searchAdam(ctx, getRootDir(ctx), sb.toString(), Utility.getSubtreeSearchContol(),
        getEntityAttributes());
    }

    private String getId(String id, String globalFolderId) {
    	// Every value other than "/" gets the OU suffix, and that includes null. For example, id
    	// "a1" with folder "f1" gives "a1,OU=f1".
    	if (!ROOT_FOLDER_ID.equals(globalFolderId))
    	{
    		id = id + ",OU=" + globalFolderId;
    	}
    	
    	return id;
	}
    
    /**
     * Replace the existing list of members with the given list
     * @param vdiCtx VDI Context
     * @param id ID of the AdamPodAdminRoleAssignment
     * @param retainMembers List of member to be retained
     * @param adamGlobalFolderId specify the global folder base DN for operation
     * @throws ADAMServerException Any error while doing ldap operation
     */
	public void replaceMembers(VDIContext vdiCtx, String id, Set<String> retainMembers, String adamGlobalFolderId) throws ADAMServerException {
        
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_MEMBERS, retainMembers);
        
        id = getId(id, adamGlobalFolderId);
        
        // After this call the member attribute holds exactly retainMembers, and any member not in
        // the set is dropped.
        replace(vdiCtx, id, attributes);        
	}
}
