package com.solbevo.vdi.mfwj;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a message framework service: its queue name and the namespaces its generated
 * bindings use in the other languages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MfwService {
    String Name();

    String Desc() default "";

    String JavaPackage() default "";

    String CppNamespace() default "";

    String CsNamespace() default "";
}
