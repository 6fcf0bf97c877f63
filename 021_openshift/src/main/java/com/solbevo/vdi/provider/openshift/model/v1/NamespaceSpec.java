package com.solbevo.vdi.provider.openshift.model.v1;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Spec describes the attributes on a Namespace
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class NamespaceSpec {
  /**
   * Finalizers is an opaque list of values that must be empty to permanently
   * remove
   * object from storage.
   */
  private ArrayList<String> finalizers;
}
