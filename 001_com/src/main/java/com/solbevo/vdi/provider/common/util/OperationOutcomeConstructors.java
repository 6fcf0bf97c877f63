/*
 * Maps each supported outcome class to its (OperationStatus, ProviderException) constructor, so
 * OperationOutcomeBuilder can build a failure outcome for a generic type without reflection.
 * Lookup is by exact class, so a subclass of a registered type is not found.
 */
package com.solbevo.vdi.provider.common.util;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

import java.util.Map;
import java.util.function.BiFunction;

final class OperationOutcomeConstructors {
    /**
     * Each constructor reference is cast to one common BiFunction type so all values fit the map;
     * Map.of is immutable and rejects duplicate keys.
     */
    private static final Map<Class<? extends OperationOutcome>, BiFunction<OperationStatus, ProviderException, ? extends OperationOutcome>> OUTCOME_CONSTRUCTORS = Map.of(
        CreateResourcesResponse.class, (BiFunction<OperationStatus,ProviderException,OperationOutcome>)CreateResourcesResponse::new,
        CreateVmResourceResponse.class, (BiFunction<OperationStatus,ProviderException,OperationOutcome>)CreateVmResourceResponse::new,
        GetVmResponse.class, (BiFunction<OperationStatus,ProviderException,OperationOutcome>)GetVmResponse::new,
        ProviderOpsResponse.class, (BiFunction<OperationStatus,ProviderException,OperationOutcome>)ProviderOpsResponse::new,
        VmOpsResponse.class, (BiFunction<OperationStatus,ProviderException,OperationOutcome>)VmOpsResponse::new
    );

    @SuppressWarnings("unchecked")
    static <T extends OperationOutcome> BiFunction<OperationStatus, ProviderException, T> get(Class<T> outcomeClass) {
        var constructor = OUTCOME_CONSTRUCTORS.get(outcomeClass);
        // An unregistered class throws here; OperationOutcomeBuilder catches it and completes the
        // handle exceptionally.
        if (constructor == null) {
            throw new IllegalArgumentException("No constructor found for outcome class: " + outcomeClass.getName());
        }
        // The unchecked cast holds because each key class is the type its paired constructor
        // creates.
        return (BiFunction<OperationStatus, ProviderException, T>) constructor;
    }

    private OperationOutcomeConstructors() {}
}
