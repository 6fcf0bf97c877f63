package com.solbevo.vdi.provider.api.model.response;

/** ImageSnapshot information models for use by Orchestration Connector. */
public class ImageSnapshotInfo extends ResourceInfoExtended {}
