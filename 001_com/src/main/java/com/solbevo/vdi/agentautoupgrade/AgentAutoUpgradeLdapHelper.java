/*
 * Reads agent upgrade tasks, and the installer packages they point to, from the directory and
 * turns each pair into an AgentAutoUpgradeTaskLdapEntity. getTaskLdapEntity handles one task by
 * name. getTaskLdapEntities lists every task under the upgrades container and looks up each
 * distinct installer DN only once. Each directory call takes its own context from the shared
 * LdapContextManager and closes it in a finally block, so no context is held between calls.
 * removeTaskFromLdap deletes a task entry and only logs a failure.
 */
package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Helper class to fetch attributes from LDAP for auto upgrade task and
 * installer package.
 */
public final class AgentAutoUpgradeLdapHelper {

   private static final Logger log = Logger.getLogger(AgentAutoUpgradeLdapHelper.class);

   public static final String INSTALLER_DN_ATTR = "pae-AAUInstallerDN";

   public static final String SKIP_LOGGED_IN_USER_ATTR = "pae-SkipLoggedInUser";
   public static final String CUSTOM_INSTALL_PARAMS_ATTR = "pae-AAUCustomInstallParameters";
   public static final String METADATA_ATTR = "pae-Metadata";
   public static final String CN_ATTR = "cn";
   public static final String OBJECT_GUID_ATTR = "objectGUID";

   public static final String START_TIME_ATTR = "pae-AAUStartTime";
   public static final String END_TIME_ATTR = "pae-AAUEndTime";
   public static final String MEMBER_DN_ATTR = "pae-AAUMemberDN";
   public static final String TASK_NAME_ATTR = "pae-AAUTaskName";

   /**
    * Task attributes requested by both the single lookup and the search; a field the entity
    * builder reads must appear here, or it comes back missing.
    */
   private static final String[] TASK_ATTRS_TO_FIND = {
    CN_ATTR, START_TIME_ATTR, END_TIME_ATTR,
    INSTALLER_DN_ATTR, MEMBER_DN_ATTR, SKIP_LOGGED_IN_USER_ATTR,
    CUSTOM_INSTALL_PARAMS_ATTR, TASK_NAME_ATTR
    };

    private static final String AGENT_UPGRADE_TASK_RDN = "OU=AgentUpgrades,OU=Servers";

   private static final AgentAutoUpgradeLdapHelper INSTANCE = new AgentAutoUpgradeLdapHelper();

   private final LdapContextManager ldapContextManager = LdapContextManager.getInstance();

   private AgentAutoUpgradeLdapHelper() {
   }

   public static AgentAutoUpgradeLdapHelper getInstance() {
       return INSTANCE;
   }

   // get task info
   public AgentAutoUpgradeTaskLdapEntity getTaskLdapEntity(String taskId) throws NamingException {
        Attributes taskAttributes = fetchAgentUpgradeTaskAttributesFromLdap(taskId);
        String installerPackageDn = Util.processStringAttr(taskAttributes, taskId,INSTALLER_DN_ATTR,false);
        Attributes installerAttributes = fetchAgentInstallerAttributesFromLdap(installerPackageDn);
        return AgentAutoUpgradeTaskLdapEntity.prepareTaskEntityFromLdapAttributes(taskId, taskAttributes, installerAttributes);
   }

    private Attributes fetchAgentUpgradeTaskAttributesFromLdap(String taskId) throws NamingException {
        LdapContext context = this.ldapContextManager.getLdapContext();
        Utility.validateNotNull(context, "Could not fetch LDAP connection for agent upgrade task");
        try {
            // The task name becomes an entry name under the upgrades container.
            String taskRdn = Util.dnFromName(taskId, AGENT_UPGRADE_TASK_RDN);
            return context.getAttributes(taskRdn, TASK_ATTRS_TO_FIND);
        } catch (NamingException e) {
            log.debug("Failed to get values for agent upgrade task {} {}", taskId, e.getMessage(), e);
            throw e;
        } finally {
            Util.closeContext(context, true);
        }
    }

    // get all info
    public List<AgentAutoUpgradeTaskLdapEntity> getTaskLdapEntities() throws NamingException {
        List<AgentAutoUpgradeTaskLdapEntity> taskLdapEntities = new ArrayList<>();

        NamingEnumeration<SearchResult> searchResultNamingEnumeration = fetchListOfAgentUpgradeTaskAttributesFromLdap();

        Map<String,Attributes> installerDnToAttributesMap = new HashMap<>();

        while(searchResultNamingEnumeration.hasMore()) {
            SearchResult searchResult = searchResultNamingEnumeration.next();
            Attributes taskAttributes = searchResult.getAttributes();
            String taskId = Util.processStringAttr(taskAttributes, null, CN_ATTR,false);

            String installerPackageDn = Util.processStringAttr(taskAttributes, taskId, INSTALLER_DN_ATTR, false);
            // A failed installer lookup returns null, which computeIfAbsent does not store, so a
            // later task with the same DN tries the lookup again. The null is still passed on to
            // the entity builder.
            Attributes installerAttributes = installerDnToAttributesMap.computeIfAbsent(installerPackageDn, (dn) -> {
                try {
                    return fetchAgentInstallerAttributesFromLdap(installerPackageDn);
                } catch (NamingException e) {
                    return null;
                }
            });

            AgentAutoUpgradeTaskLdapEntity taskLdapEntity = AgentAutoUpgradeTaskLdapEntity.prepareTaskEntityFromLdapAttributes(taskId, taskAttributes, installerAttributes);

            taskLdapEntities.add(taskLdapEntity);
        }

        return taskLdapEntities;
    }

    /**
     * The search results are copied into a list before the finally blocks close the enumeration
     * and the context. The list is then wrapped as a NamingEnumeration so the caller can iterate
     * after both are closed.
     */
    private NamingEnumeration<SearchResult> fetchListOfAgentUpgradeTaskAttributesFromLdap() throws NamingException {
        LdapContext context = this.ldapContextManager.getLdapContext();
        Utility.validateNotNull(context, "Could not fetch LDAP connection for agent upgrade task");
        try {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            searchControls.setReturningAttributes(TASK_ATTRS_TO_FIND);
            NamingEnumeration<SearchResult> results = context.search(AGENT_UPGRADE_TASK_RDN, "(&(objectClass=pae-AgentUpgrade))", searchControls);
            try {
                List<SearchResult> resultList = new ArrayList<>();
                while (results.hasMore()) {
                    resultList.add(results.next());
                }
                return toNamingEnumeration(resultList);
            } finally {
                results.close();
            }
        } catch (NamingException e) {
            log.debug("Failed to get values for agent upgrade tasks {}", e.getMessage(), e);
            throw e;
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Adapts a list iterator to NamingEnumeration. close does nothing because no directory
     * resource stays open, and hasMore never throws.
     */
    private static NamingEnumeration<SearchResult> toNamingEnumeration(List<SearchResult> results) {
        final Iterator<SearchResult> iterator = results.iterator();
        return new NamingEnumeration<SearchResult>() {
            public SearchResult next() { return iterator.next(); }
            public boolean hasMore() { return iterator.hasNext(); }
            public void close() { }
            public boolean hasMoreElements() { return iterator.hasNext(); }
            public SearchResult nextElement() { return iterator.next(); }
        };
    }

    /**
     * Fetches the metadata XML and objectGUID of one installer entry.
     */
    private Attributes fetchAgentInstallerAttributesFromLdap(String installerPackageDn) throws NamingException {
        LdapContext context = this.ldapContextManager.getLdapContext();
        Utility.validateNotNull(context, "Could not fetch LDAP connection for agent installer");
        try {
            // dnToRdn turns the stored DN into a name relative to the context manager's base DN
            // before the lookup.
            String installerPackageRdn = Util.dnToRdn(installerPackageDn, ldapContextManager.getBaseDN());
            return context.getAttributes(installerPackageRdn, new String[]{ AgentAutoUpgradeLdapHelper.METADATA_ATTR, AgentAutoUpgradeLdapHelper.OBJECT_GUID_ATTR});
        } catch (NamingException e) {
            log.debug("Failed to get values for agent installer {} {}", installerPackageDn, e.getMessage(), e);
            throw e;
        } finally {
            Util.closeContext(context, true);
        }
    }

    //unbind task
   public void removeTaskFromLdap(String taskId) {
       LdapContext context = null;
       try {
           context = this.ldapContextManager.getLdapContext();
           String taskRdn = Util.dnFromName(taskId, AGENT_UPGRADE_TASK_RDN);
           context.unbind(taskRdn);
       }catch(NamingException e) {
           log.debug("Failed to unbind upgrade task {}", taskId, e);
       } finally {
           Util.closeContext(context, true);
       }
   }

}
