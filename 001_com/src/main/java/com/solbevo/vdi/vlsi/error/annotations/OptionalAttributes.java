package com.solbevo.vdi.vlsi.error.annotations;

import com.solbevo.vdi.vlsi.error.ErrorAttribute;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Optional attributes which can be returned with a given {@link ErrorCode}.
 * For use only on instances of {@link ErrorCode}.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.SOURCE)
public @interface OptionalAttributes {
    // Source retention only, so the list cannot be read by reflection at runtime.
    ErrorAttribute[] value();
}
