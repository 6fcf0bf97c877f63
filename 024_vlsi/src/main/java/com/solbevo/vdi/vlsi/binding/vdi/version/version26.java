package com.solbevo.vdi.vlsi.binding.vdi.version;

/**
 * Marks the API version "version26" of the vdi binding; @versionClass names it on the types, methods and
 * parameters that first appear in it.
 */
public interface version26 {
}
