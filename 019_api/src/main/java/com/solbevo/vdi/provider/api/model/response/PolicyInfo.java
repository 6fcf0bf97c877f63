package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.enums.PolicyType;

import lombok.Getter;
import lombok.Setter;

/** Policy information models for use by Orchestration Connector. */
@Getter
@Setter
public class PolicyInfo extends ResourceInfoExtended {

  /**
   * Not part of toString, which is inherited from ResourceInfoExtended.
   */
  private PolicyType policyType;
}
