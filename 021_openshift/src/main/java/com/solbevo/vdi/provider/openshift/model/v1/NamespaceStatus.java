package com.solbevo.vdi.provider.openshift.model.v1;

import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.Condition;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * NamespaceStatus is information about the current status of a Namespace.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class NamespaceStatus {
  /**
   * Represents the latest available observations of a namespace's current state.
   */
  private ArrayList<Condition> conditions;

  /**
   * Listing namespaces matches this against the status.phase=Active field selector, so only
   * namespaces in that phase are returned.
   */
  private String phase;
}
