/*
 * Checks that values packed into one attribute string come back unchanged through
 * getADAMStringRepresentation and the string constructors, even when their text holds separators
 * such as '=', ';', '%' or '['. It also checks that StateConverter falls back to its default for
 * names it cannot match.
 */
package com.solbevo.vdi.adamwrapper.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.adam.StateConverter;

import org.junit.jupiter.api.Test;

/**
 * The forms in which settings packed into one attribute value are stored and read back.
 */
class StoredValueFormatsTest {

    @Test
    void packedValuesSurviveSeparatorsInTheirText() {
        // The label text carries '=', ';', a space and '%', and it must survive the round trip
        // along with the other three fields.
        NetworkLabelSpec label = new NetworkLabelSpec("vlan=10;dmz 100%", "nic1", true, 5);
        NetworkLabelSpec read = new NetworkLabelSpec(label.getADAMStringRepresentation());
        assertEquals("vlan=10;dmz 100%", read.getLabelName());
        assertEquals("nic1", read.getNicName());
        assertTrue(read.isEnabled());
        assertEquals(5, read.getMaxVM());

        // The flags are read from ';'-separated key=value pairs, and the archive path set
        // afterwards holds a ';' of its own.
        SVIOperationFlags flags = new SVIOperationFlags("maintenanceMode=immediate;stopOnError=1");
        flags.setArchiveDatastorePath("[ds;1] archive");
        SVIOperationFlags flagsRead = new SVIOperationFlags(flags.getADAMStringRepresentation());
        assertTrue(flagsRead.isImmediateMaintenance());
        assertTrue(flagsRead.isStopOnError());
        assertEquals("[ds;1] archive", flagsRead.getArchiveDatastorePath());
        // A null source gives an empty string representation.
        assertEquals("", new SVIOperationFlags(null).getADAMStringRepresentation());
    }

    @Test
    void storedStatesFallBackToTheDefault() {
        // UNDEFINED is the default, so "ready" in lower case must still map to READY, while an
        // unknown name or null gives UNDEFINED.
        StateConverter<VM.VmState> states = new StateConverter<>(VM.VmState.values(), VM.VmState.UNDEFINED);
        assertEquals(VM.VmState.READY, states.getState("ready"));
        assertEquals(VM.VmState.UNDEFINED, states.getState("NO_SUCH_STATE"));
        assertEquals(VM.VmState.UNDEFINED, states.getState(null));
        // A spec that names only a path reads as not a replica disk.
        assertFalse(new SVIDataStoreSpec("path=[ds1] vms").isReplicaDisk());
    }
}
