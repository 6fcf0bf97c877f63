package com.solbevo.vdi.provider.api.model.response;

import lombok.ToString;

/** Network models for use by Orchestration Connector. */
@ToString(callSuper = true)
public class NetworkInfo extends ResourceInfoExtended {}
