package com.solbevo.vdi.generic;

import com.solbevo.vdi.generic.controller.OperationTypeHandler;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Units differ by constant. The controller delays are milliseconds, while
 * POWER_SCHEDULE_LOOP_DELAY_MINS and DEFAULT_GRACEFUL_TIMEOUT are minutes. TXNSTATE and
 * TRANSACTIONSTATE hold the same string, so wherever both are used against one map they name the
 * same entry.
 */
public final class Constants {

    /**
     * Base poll interval in milliseconds for the work-item queue.
     */
    public static final long CONTROLLER_POLL_LOOP_DELAY = 60_000L;

    /**
     * Resubmit poll interval in milliseconds for the work-item queue.
     */
    public static final long CONTROLLER_RESUBMIT_LOOP_DELAY = 20_000L;

    /**
     * Item propagation delay in milliseconds.
     */
    public static final long CONTROLLER_ITEM_PROPAGATE_DELAY = 10_000L;

    /**
     * Per bundle transaction state key.
     */
    public static final String TXNSTATE = "TRANSACTIONSTATE";

    /**
     * Work-item reason key.
     */
    public static final String REASON = "REASON";

    /**
     * Work-item commit reply key.
     */
    public static final String COMMITREPLY = "COMMITREPLY";

    /**
     * Pending operation timeout.
     */
    public static final long PENDING_OPERATION_TIMEOUT = 90;

    /**
     * Startup protection window for power operations.
     */
    public static final int STARTUP_PROTECTION_WINDOW_POWER_OPS = 300_000;

    /**
     * Power schedule loop delay in minutes.
     */
    public static final int POWER_SCHEDULE_LOOP_DELAY_MINS = 30;

    /**
     * Default PrismService port.
     */
    public static final int PRISM_PORT = 9440;
    /**
     * Default port for HTTPS.
     */
    public static final int DEFAULT_PORT = 443;

    /**
     * Operation type key.
     */
    public static final String OPERATIONTYPE = "OPERATIONTYPE";

    /**
     * Per operation transaction state key.
     */
    public static final String TRANSACTIONSTATE = "TRANSACTIONSTATE";

    /**
     * Persisted VM path key.
     */
    public static final String VMPATH = "VMPATH";

    /**
     * Persisted lock id key.
     */
    public static final String LOCKID = "LOCKID";

    /**
     * Persisted pool info DN key.
     */
    public static final String POOLINFODN = "POOLINFODN";

    /**
     * Persisted VM info DN key.
     */
    public static final String VMINFODN = "VMINFODN";

    /**
     * Persisted task info key.
     */
    public static final String TASKINFO = "TASKINFO";

    // ─── Keys inside a stored parameter string ────────────────────

    public static final String NETWORK_ID_KEY             = "network_id";
    /**
     * Entries take the form key=value and are joined by SEMICOLON, e.g. name=a;storage_id=b.
     */
    public static final String STORAGE_ID_KEY             = "storage_id";
    public static final String COMPUTE_PROFILE_ID_KEY     = "compute_profile_id";
    public static final String NAME_KEY                   = "name";
    public static final String POLICY_ID_KEY              = "policy_id";
    public static final String VM_CONTAINER_ID_KEY        = "vm_container_id";
    public static final String COMPUTE_CONTAINER_ID_KEY   = "compute_container_id";
    public static final String IMAGE_ID_KEY               = "image_id";
    public static final String IMAGE_SNAPSHOT_ID_KEY      = "image_snapshot_id";
    public static final String WORKLOAD_CONTAINER_ID_KEY  = "workload_container_id";

    /** Parameter-string entry delimiter. */
    public static final char SEMICOLON = ';';

    /** Key-value separator inside a parameter string. */
    public static final char EQUALS_SIGN = '=';

    // Work-item pool-note flag for using the parent image network.
    public static final String PENDING_USE_PARENT_IMAGE_NETWORK = "pendingUseParentImageNetwork";
    // Graceful-logoff notification timeout in minutes.
    public static final long DEFAULT_GRACEFUL_TIMEOUT = 5;
    /**
     * Both operands are constants, so this is a compile-time constant ending "restarted in 5
     * minutes. Please save any unsaved work now." It is inlined into the classes that use it,
     * which must be recompiled when DEFAULT_GRACEFUL_TIMEOUT changes.
     */
    public static final String DEFAULT_LOGOFF_MSG =  "Your desktop is scheduled for an important update and will be restarted in " + Constants.DEFAULT_GRACEFUL_TIMEOUT + " minutes. Please save any unsaved work now.";

    private Constants() {}

    /**
     * Default and maximum concurrency limits per operation type, with the
     * LDAP attribute id backing each limit.
     */
    public static final class ConcurrencyLimits {

        private ConcurrencyLimits() {}

        /** Static per-adaptor ceiling and backing LDAP attribute id per operation type. */
        private static final Limits LIMITS = new Limits(1024)   // Hard Limit on operations concurrency
            .addLimit(OperationTypeHandler.OperationType.PROVISION,   20, "pae-VCCreateRampFactor")
            .addLimit(OperationTypeHandler.OperationType.DELETE,      20, "pae-VCDeleteDampFactor")
            .addLimit(OperationTypeHandler.OperationType.POWER,       50, "pae-PowerOpsRampFactor")
            .addLimit(OperationTypeHandler.OperationType.REFIT,       12, "pae-VCAllRefitRampFactor")
          ;

        /**
         * Returns 0 for an operation type with no entry, including null, since EnumMap.get(null)
         * yields null. PROVISION and DELETE give 20, POWER 50, REFIT 12.
         */
        public static int getDefaultLimit(final OperationTypeHandler.OperationType opType) {
            return LIMITS.getDefaultLimit(opType);
        }

        /**
         * The 1024 ceiling is one value for every operation type and is not checked against the
         * defaults here.
         */
        public static int getMaxLimit() {
            return LIMITS.getMaxLimit();
        }

        /**
         * Returns an empty string, not null, for a type with no entry.
         */
        public static String getAttrId(final OperationTypeHandler.OperationType opType) {
            return LIMITS.getAttrId(opType);
        }

        /**
         * Filled once into LIMITS during class initialisation by chained addLimit calls.
         */
        static class Limits {
            private final Map<OperationTypeHandler.OperationType, Limit>  limits = new EnumMap<>(OperationTypeHandler.OperationType.class);
            private final int maxLimit;
            Limits(final int maxLimit) {
                this.maxLimit = maxLimit;
            }

            /**
             * Returns this so calls chain. Adding a type twice keeps only the later default and
             * attribute id.
             */
            Limits addLimit(final OperationTypeHandler.OperationType operationType, final int defaultLimit, final String ldapAttrId) {
                this.limits.put(operationType, new Limit(defaultLimit, ldapAttrId));
                return this;
            }

            int getDefaultLimit(final OperationTypeHandler.OperationType operationType) {
                return Optional.ofNullable(this.limits.get(operationType)).map(Limit::getDefaultLimit).orElse(0);
            }

            String getAttrId(final OperationTypeHandler.OperationType operationType) {
                return Optional.ofNullable(this.limits.get(operationType)).map(Limit::getLdapAttrId).orElse("");
            }

            int getMaxLimit() {
                return this.maxLimit;
            }
        }

        /**
         * Immutable pair of one operation type's default limit and its LDAP attribute id.
         */
        static class Limit {
            private final int defaultLimit;
            private final String ldapAttrId;
            Limit(final int defaultLimit, final String ldapAttrId) {
                this.defaultLimit = defaultLimit;
                this.ldapAttrId = ldapAttrId;
            }

            int getDefaultLimit() {
                return this.defaultLimit;
            }

            String getLdapAttrId() {
                return this.ldapAttrId;
            }
        }

    }

    /**
     * <b>Logoff-System Notification delay</b><br/>
     * Delay in milliseconds for the notification-background thread.
     * <br/>
     * <b>Default: </b>30 seconds
     */
    public static final long logoffNotificationPollDelay = TimeUnit.SECONDS.toMillis(30);

    /**
     * Session Request Timeout in milliseconds.
     * <br />
     * <b>Default: </b>25000
     */
    public static final int SESSION_REQUEST_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(25);

    /**
     * Keys used to store and retrieve values in the work-item pool note.
     */
    public static final String INTERNAL_TEMPLATE_NAME             = "internal-template-name";
    /**
     * Pool-note keys. They share one note, so each string must stay distinct from the others.
     */
    public static final String IT_COMPUTER_ACCOUNT                = "internal-template-computer-account";
    public static final String CUSTOMIZATION_STRATEGY             = "customization-strategy";
    public static final String INTERNAL_TEMPLATE_MOID             = "internal-template-moid";
    public static final String INTERNAL_TEMPLATE_MAC              = "internal-template-mac";
    public static final String PENDING_RESOURCE_POOL_ID           = "pendingResourcePoolId";
    public static final String PENDING_NETWORK_ID                 = "pendingNetworkId";
    public static final String PENDING_STORAGE                    = "pendingStorage";
    public static final String PENDING_WORKLOAD_CONTAINER         = "pendingWorkloadContainer";
    /**
     * Pending VM-container key.
     */
    public static final String PENDING_VM_CONTAINER               = "pendingVmContainer";
    /**
     * Pending compute-profile DN key.
     */
    public static final String PENDING_COMPUTE_PROFILE_DN         = "pendingComputeProfileDn";
    /**
     * Pending domain-account id key.
     */
    public static final String PENDING_DOMAIN_ACCOUNT_ID          = "pendingDomainAccountId";
    /**
     * Machine password key.
     */
    public static final String MACHINE_PASSWORD                   = "machinePassword";
    public static final String PREFERRED_DC_NAME                  = "preferredDcName";
    public static final String NGVC_DOMAIN_CONNECTION_DN          = "ngvcDomainConnectionDN";
    /**
     * WORKLOAD_CONTAINER_ID is the pool-note key "workloadContainerId". It is separate from
     * WORKLOAD_CONTAINER_ID_KEY, "workload_container_id", which is used inside parameter strings.
     */
    public static final String WORKLOAD_CONTAINER_ID              = "workloadContainerId";
    public static final String WORKLOAD_CONTAINER_NAME            = "workloadContainerName";
    public static final String CONTAINER_PATH_RDN                 = "containerPathRDN";
    /**
     * Work-item pool-note attribute carrying a pre-resolved network ID.
     **/
    public static final String PRIMING_RESOLVED_NETWORK_ID        = "primingResolvedNetworkId";
}
