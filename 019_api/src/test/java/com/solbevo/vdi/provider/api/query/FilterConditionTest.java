/*
 * Checks that FilterCondition.toFiql leaves plain values bare and quotes values with spaces,
 * commas or semicolons so each stays one FIQL value. LIKE values gain asterisks inside the quotes,
 * and IN quotes only the members that need it.
 */
package com.solbevo.vdi.provider.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FilterConditionTest {

    @Test
    void namesWithSpacesOrSeparatorsStayOneValue() {
        assertEquals("name==pool-1", new FilterCondition("name", Operator.EQ, "pool-1").toFiql());
        assertEquals("name==\"Sales pool, west\"", new FilterCondition("name", Operator.EQ, "Sales pool, west").toFiql());
        assertEquals("name==\"*my vm*\"", new FilterCondition("name", Operator.LIKE, "my vm").toFiql());
        assertEquals("id=in=(a,\"b;c\")", new FilterCondition("id", Operator.IN, List.of("a", "b;c")).toFiql());
    }
}
