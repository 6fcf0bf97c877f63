package com.solbevo.vdi.provider.api.model.response;

import lombok.ToString;

/** ComputeContainer models for use by Orchestration Connector. */
@ToString(callSuper = true)
public class ComputeContainerInfo extends ResourceInfoExtended {}
