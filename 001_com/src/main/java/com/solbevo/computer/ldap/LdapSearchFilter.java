/*
 * Filter templates filled in through String.format.
 */
package com.solbevo.computer.ldap;

public enum LdapSearchFilter {
    ALL_COMPUTERS("(objectClass=computer)"),
    /**
     * The template appends $, so pass the bare name: format("HOST01") gives
     * (&(objectClass=computer)(sAMAccountName=HOST01$)).
     */
    COMPUTER_BY_NAME("(&(objectClass=computer)(sAMAccountName=%s$))"),
    SUBNET("(objectClass=subnet)"),
    GROUP("(objectclass=group)"),
    USER("(&(objectClass=user)(objectCategory=person)%s)"),
    ALL("(objectClass=*)");

    private final String filterTemplate;

    private LdapSearchFilter(String filterTemplate) {
        this.filterTemplate = filterTemplate;
    }

    /**
     * String.format ignores arguments beyond the template's placeholders, but USER needs one
     * argument for its %s.
     */
    public String format(Object... args) {
        return String.format(filterTemplate, args);
    }
}
