package com.solbevo.vdi.provider.api.model.response;

import lombok.ToString;

/** StorageContainer models for use by Orchestration Connector. */
@ToString(callSuper = true)
public class StorageContainerInfo extends ResourceInfoExtended {}
