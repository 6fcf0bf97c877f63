package com.solbevo.vdi.provider.openshift.operations.tasks;

import java.util.Locale;

/**
 * Common naming contract for composite-task subtask enum constants.
 * <p>
 * Composite subtask steps are named by {@link #getName()}: {@code prefix-stepName-subtask},
 * with the step name in lower case.
 */
public interface SubtaskName {

    /** Name prefix for the enclosing operation (e.g. {@code revertsnapshot}). */
    String prefix();

    /** Full subtask name ({@code prefix-stepName-subtask}) used as the task step name. */
    default String getName() {
        // Implementors must be enum constants for this cast. Locale.ROOT keeps the lower-casing
        // independent of the default locale.
        final String stepName = ((Enum<?>) this).name().toLowerCase(Locale.ROOT);
        return prefix() + "-" + stepName + "-subtask";
    }
}
