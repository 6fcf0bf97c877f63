/*
 * Holds error details in an EnumMap keyed by ErrorAttribute, with values of any type; the put and
 * putAll overrides only delegate to EnumMap.
 */
package com.solbevo.vdi.vlsi.error;

import java.util.EnumMap;
import java.util.Map;

public class ErrorAttributes extends EnumMap<ErrorAttribute, Object> {
    private static final long serialVersionUID = 1L;

    public ErrorAttributes() {
        // EnumMap needs the key class to size its backing array.
        super(ErrorAttribute.class);
    }

    @Override
    public Object put(ErrorAttribute key, Object value) {
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends ErrorAttribute, ? extends Object> map) {
        super.putAll(map);
    }
}
