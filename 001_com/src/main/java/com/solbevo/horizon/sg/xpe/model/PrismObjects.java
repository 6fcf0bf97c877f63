package com.solbevo.horizon.sg.xpe.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Prism Central object kinds, by the name error messages use for them.
 */
@Getter
@RequiredArgsConstructor
public enum PrismObjects {
    VM("VM"),
    RECOVERY_POINT("Recovery Point");

    private final String name;
}
