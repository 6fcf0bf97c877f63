package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

/**
 * Every type marshals in three phases; the defaults are empty, so a type overrides only the phases
 * it uses.
 */
public interface Marshallable {
    default void marshalConformant(PduOutput pduOutput) throws Exception {
    }

    default void marshalEntity(PduOutput pduOutput) throws Exception {
    }

    default void marshalDeferred(PduOutput pduOutput) throws Exception {
    }

    default void marshal(PduOutput pduOutput) throws Exception {
        // The order is fixed: conformance counts, then fixed-size parts, then pointed-to data.
        marshalConformant(pduOutput);
        marshalEntity(pduOutput);
        marshalDeferred(pduOutput);
    }

    default void unmarshalConformant(PduInput pduInput) throws Exception {}

    default void unmarshalEntity(PduInput pduInput) throws Exception {}

    default void unmarshalDeferred(PduInput pduInput) throws Exception {}

    default void unmarshal(PduInput pduInput) throws Exception {
        // Mirrors marshal; reading must follow the same order.
        unmarshalConformant(pduInput);
        unmarshalEntity(pduInput);
        unmarshalDeferred(pduInput);
    }
}
