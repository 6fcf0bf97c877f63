package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPAssertException;

/**
 * Creates singletons and helpers by class. A system property named after the class
 * ("&lt;class name&gt;.impl") may name a subclass to create instead.
 */
public final class ClassLoadingUtil {

    private ClassLoadingUtil() {
    }

    public static Object createInstance(Class<?> clazz) {
        String implName = System.getProperty(clazz.getName() + ".impl");
        try {
            Class<?> implClass = clazz;
            if (implName != null && !implName.isBlank()) {
                implClass = Class.forName(implName);
                Assert.that(clazz.isAssignableFrom(implClass),
                        implName + " is not a " + clazz.getName());
            }
            var constructor = implClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CPAssertException("Failed to create an instance of " + clazz.getName(), e);
        }
    }
}
