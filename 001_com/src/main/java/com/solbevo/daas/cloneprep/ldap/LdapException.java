package com.solbevo.daas.cloneprep.ldap;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.service.Fault;

/**
 * An LDAP (Active Directory) operation failed. The subclasses tell the kinds of failure apart and
 * carry the matching fault type.
 */
public class LdapException extends CPException {
    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message, Fault.FaultType.AD_FAULT_GENERAL);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause, Fault.FaultType.AD_FAULT_GENERAL);
    }

    protected LdapException(String message, Throwable cause, Fault.FaultType faultType) {
        super(message, cause, faultType);
    }

    /** No domain controller could be reached. */
    public static class LdapConnectionException extends LdapException {
        private static final long serialVersionUID = 1L;

        public LdapConnectionException(String message, Throwable cause) {
            super(message, cause, Fault.FaultType.AD_FAULT_CONNECTION);
        }
    }

    /** The credentials were refused. */
    public static class LdapAuthException extends LdapException {
        private static final long serialVersionUID = 1L;

        public LdapAuthException(String message, Throwable cause) {
            super(message, cause, Fault.FaultType.AD_FAULT_AUTHENTICATION);
        }
    }

    /** The directory refused a change that breaks one of its constraints. */
    public static class LdapConstraintViolationException extends LdapException {
        private static final long serialVersionUID = 1L;

        public LdapConstraintViolationException(String message, Throwable cause) {
            super(message, cause, Fault.FaultType.AD_FAULT_CONSTRAINT_VIOLATION);
        }
    }

    /** The account lacks the rights for the operation. */
    public static class LdapInsufficientAccessRightsException extends LdapException {
        private static final long serialVersionUID = 1L;

        public LdapInsufficientAccessRightsException(String message, Throwable cause) {
            super(message, cause, Fault.FaultType.AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS);
        }
    }
}
