package com.solbevo.vdi.provider.api.model.response;

import lombok.ToString;

/** ComputeProfile models for use by Orchestration Connector. */
@ToString(callSuper = true)
public class ComputeProfileInfo extends ResourceInfoExtended {}
