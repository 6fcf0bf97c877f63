package com.solbevo.vdi.broker;

/**
 * Kind of object a launch refers to; it picks the label used by LaunchId.toString.
 */
enum DesktopsHandler$LaunchId$Type { DESKTOP, APPLICATION, POOL }
