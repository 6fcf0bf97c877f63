/*
 * Checks that a Machine parsed from JSON that has no pool DN keeps a pool DN set afterwards and
 * returns it.
 */
package com.solbevo.vdi.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MachineTest {

    @Test
    void poolChangeIsStoredForAMachineReadWithoutPool() {
        Machine machine = Machine.readFromGson("{\"name\":\"desk1\"}");
        machine.setPoolDn("cn=pool1,ou=server groups");
        assertEquals("cn=pool1,ou=server groups", machine.getPoolDn());
    }
}
