/*
 * Lists operating system families, with UNKNOWN as a catch-all constant.
 */
package com.solbevo.vdi.provider.api.enums;

public enum OperatingSystemType {
   WINDOWS,
   LINUX,
   MACOS,
   UNKNOWN
}
