/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a context holding subcontexts by class.
 */
package org.opensaml.messaging.context;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseContext {

    private final Map<Class<? extends BaseContext>, BaseContext> subcontexts = new LinkedHashMap<>();

    public <T extends BaseContext> T getSubcontext(Class<T> type) {
        return getSubcontext(type, false);
    }

    /**
     * @return the subcontext of the class, created (with its no-argument constructor) if asked for
     */
    public <T extends BaseContext> T getSubcontext(Class<T> type, boolean autocreate) {
        BaseContext c = subcontexts.get(type);
        if (c == null && autocreate) {
            try {
                c = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            subcontexts.put(type, c);
        }
        return type.cast(c);
    }
}
