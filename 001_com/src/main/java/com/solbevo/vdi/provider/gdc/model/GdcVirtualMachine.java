package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a VirtualMachine custom resource.
 */
@Getter
@Setter
public class GdcVirtualMachine implements KubernetesObject {

  private String apiVersion;
  private String kind;
  private V1ObjectMeta metadata;
  private GdcVirtualMachineSpec spec;
  private GdcVirtualMachineStatus status;

  /**
   * Returns true if this VM's status.state is "Stopped".
   */
  public boolean isPoweredOff() {
    // Only status.state counts here; a spec asking for Stopped does not make the VM powered off.
    if (status != null && "Stopped".equals(status.getState())) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if vTPM is enabled for this VM.
   */
  public boolean isVtpmEnabled() {
    return spec != null && spec.getShieldConfig() != null
        && Boolean.TRUE.equals(spec.getShieldConfig().getEnableVtpm());
  }

  /**
   * Returns user-defined label tags from the VM metadata as "key=value".
   * Only labels whose keys start with "user-label" are included.
   */
  public List<String> getUserLabelTags() {
    // Missing metadata or labels yields an empty list, never null.
    var labels = metadata != null ? metadata.getLabels() : null;
    if (labels == null) {
      return Collections.emptyList();
    }
    // Any key beginning with user-label matches, with no separator required after the prefix.
    return labels.entrySet().stream()
        .filter(entry -> entry.getKey().startsWith("user-label"))
        .map(entry -> entry.getKey() + "=" + entry.getValue())
        .toList();
  }

  /**
   * Returns true if the spec.runningState exactly matches the given value (e.g. "Running", "Stopped").
   */
  public boolean hasSpecRunningState(String runningState) {
    // Returns false when spec is null; a null argument throws NullPointerException only when spec
    // is present.
    return spec != null && runningState.equals(spec.getRunningState());
  }

  /**
   * Returns true if the status.state exactly matches the given value.
   */
  public boolean hasStatusState(String state) {
    // Same rule as above: false without status, NullPointerException for a null argument
    // otherwise.
    return status != null && state.equals(status.getState());
  }

  /**
   * Returns the state transition time for the given state, or null if unavailable.
   */
  public String getStateTransitionTime(String state) {
    if (status != null && status.getStateTransitionTime() != null) {
      return status.getStateTransitionTime().get(state);
    }
    return null;
  }

  /**
   * Returns true if the VM shut down (Stopped transition time) more recently
   * than it transitioned to Running.
   * Returns false if either timestamp is missing or cannot be parsed.
   */
  public boolean hasSelfShutdownAfterRunning() {
    var stopped = getStateTransitionTime("Stopped");
    var running = getStateTransitionTime("Running");
    if (stopped == null || running == null) {
      return false;
    }
    try {
      // Instant.parse takes ISO-8601 instants only; equal timestamps give false because isAfter is
      // strict.
      return Instant.parse(stopped).isAfter(Instant.parse(running));
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  /**
   * Returns the name of the first boot disk referenced by this VM's spec.
   *
   * <p>Scans {@code spec.disks} for the entry marked {@code boot: true} and returns its
   * {@code virtualMachineDiskRef.name}.
   *
   * @return boot disk name if found
   */
  public Optional<String> getBootDiskName() {
    if (spec == null || spec.getDisks() == null) {
      return Optional.empty();
    }
    // Boot entries without a usable reference name are skipped, so a later boot entry can be
    // returned instead.
    return spec.getDisks().stream()
        .filter(d -> Boolean.TRUE.equals(d.getBoot()))
        .map(GdcVirtualMachineDiskAttachment::getVirtualMachineDiskRef)
        .filter(r -> r != null && r.getName() != null && !r.getName().isBlank())
        .map(GdcVirtualMachineDiskRef::getName)
        .findFirst();
  }
}
