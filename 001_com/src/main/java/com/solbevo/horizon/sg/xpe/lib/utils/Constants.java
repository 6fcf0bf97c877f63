/*
 * Shared numeric defaults: a group member count and UAG disk size in GB.
 */
package com.solbevo.horizon.sg.xpe.lib.utils;

public class Constants {
    public static Integer GROUP_MEMBER_COUNT = 100;
    public static Integer UAG_VM_DISK_SIZE_GB = 20;
}
