package com.solbevo.vdi.provider.common.task;

import java.util.Map;

import lombok.Getter;

/**
 * Contains comprehensive results from composite task execution.
 *
 * <p>This class provides access to the results and errors from each step in a completed composite
 * task, keyed by step name. The results are immutable and safe for concurrent access.
 *
 * <p>The result structure maintains the mapping between step names and their corresponding
 * outcomes or errors, enabling detailed post-execution analysis and validation.
 */
@Getter
public final class CompositeResult {
  private final Map<String, Object> stepNameToResults;
  private final Map<String, Throwable> stepNameToErrors;

  /**
   * Map.copyOf rejects null maps, keys and values, so a step that returned null makes this throw.
   * The copies do not keep the step order of the maps passed in.
   */
  public CompositeResult(Map<String, Object> results, Map<String, Throwable> errors) {
    this.stepNameToResults = Map.copyOf(results);
    this.stepNameToErrors = Map.copyOf(errors);
  }
}
