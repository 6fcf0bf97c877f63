package com.solbevo.vdi.provider.api.model.response;

import lombok.ToString;

/** GoldenImage information models for use by Orchestration Connector. */
@ToString(callSuper = true)
public class GoldenImageInfo extends ResourceInfoExtended {}
