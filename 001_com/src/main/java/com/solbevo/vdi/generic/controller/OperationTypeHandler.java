/*
 * Sorts operation-type strings into four categories and, for each, works out how many more
 * operations of that kind may start: the configured limit minus the operations of that kind
 * already outstanding in a PendingOperationSet. A limit of zero or less means no limit, and the
 * result is then Integer.MAX_VALUE. hasCapacity and getAllowedOperations both call the same
 * per-constant function.
 */
package com.solbevo.vdi.generic.controller;

import com.solbevo.vdi.desktopcontroller.PendingOperationSet;
import com.solbevo.vdi.generic.ProviderConfig;

import java.util.Optional;
import java.util.function.ToIntBiFunction;

public class OperationTypeHandler
{
    public enum OperationType
    {
        /**
         * Example: a power limit of 10 with 7 outstanding power operations gives 3. If more are
         * outstanding than the limit allows, the result is negative.
         */
        POWER((operationSet, config) -> {
            int powerLimit = config.getVmPowerLimit();
            if (powerLimit <= 0)
                return Integer.MAX_VALUE;
            return powerLimit - operationSet.outstandingPowerOps(null);
        }),
        PROVISION((operationSet, config) -> {
            int pendingLimit = config.getVmProvisionLimit();
            if (pendingLimit <= 0)
                return Integer.MAX_VALUE;
            return pendingLimit - operationSet.outstandingGenericProvisionOps(null);
        }),
        REFIT((operationSet, config) -> {
            int allRefitLimit = config.getVmAllRefitLimit();
            if (allRefitLimit <= 0)
                return Integer.MAX_VALUE;
            return allRefitLimit - operationSet.outstandingRefitOps(null);
        }),
        DELETE((operationSet, config) -> {
            int poDeleteLimit = config.getVmDeleteLimit();
            if (poDeleteLimit <= 0)
                return Integer.MAX_VALUE;
            return poDeleteLimit - operationSet.outstandingDeletes(null);
        });

        private final ToIntBiFunction<PendingOperationSet, ProviderConfig> operationLimit;

        private OperationType(ToIntBiFunction<PendingOperationSet, ProviderConfig> operationLimit)
        {
            this.operationLimit = operationLimit;
        }

        /**
         * True only for a strictly positive remainder, so a limit of 10 with 10 outstanding gives
         * 0 and therefore false.
         */
        public boolean hasCapacity(PendingOperationSet pendingOperationSet, ProviderConfig providerConfig)
        {
            return this.operationLimit.applyAsInt(pendingOperationSet, providerConfig) > 0;
        }

        /**
         * Returns the raw remainder, which may be zero, negative, or Integer.MAX_VALUE when the
         * limit is disabled.
         */
        public int getAllowedOperations(PendingOperationSet pendingOperationSet, ProviderConfig providerConfig)
        {
            return this.operationLimit.applyAsInt(pendingOperationSet, providerConfig);
        }

        /**
         * Checks run in order: power, provision, refit, then delete, and the first match wins. An
         * unmatched string yields an empty Optional.
         */
        public static Optional<OperationType> fromString(String operationType)
        {
            if (PendingOperationSet.isPowerOperation(operationType))
            {
                return Optional.of(OperationType.POWER);
            }
            if (PendingOperationSet.isGenericProvisionOperation(operationType))
            {
                return Optional.of(OperationType.PROVISION);
            }
            if (PendingOperationSet.isRefitOperation(operationType))
            {
                return Optional.of(OperationType.REFIT);
            }
            // The match ignores case, so "deleting" also maps to DELETE.
            if ("Deleting".equalsIgnoreCase(operationType))
            {
                return Optional.of(OperationType.DELETE);

            }
            return Optional.empty();
        }
    }
}
