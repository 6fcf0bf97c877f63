package com.solbevo.vdi.provider.api.model.response;

/** WorkloadContainer information models for use by Orchestration Connector. */
public class WorkloadContainerInfo extends ResourceInfoExtended {}
