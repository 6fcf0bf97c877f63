/*
 * Declares the directory operations linked-mode code performs on the global LDAP: creating an
 * entry under a parent, modifying, deleting, and a one-level filter search. Each operation reports
 * failure with LdapAccessException.
 */
package com.solbevo.vdi.linkedmode.ldap;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

public interface ILdapUtil {

    String addToGlobalLdap(final String aParentRdn, final Attributes aAttributes) throws LdapAccessException;

    void updateInGlobalLdap(final String aDn, final ModificationItem[] aModificationItems) throws LdapAccessException;

    void deleteInGlobalLdap(final String aDn) throws LdapAccessException;

    List<Attributes> searchOneLevelFromGlobalLdap(final String aRootDN, final String aFilter) throws LdapAccessException;
}
