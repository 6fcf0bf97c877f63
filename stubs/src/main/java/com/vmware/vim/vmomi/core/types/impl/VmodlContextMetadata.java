// Stand-in for com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata (VMOMI binding metadata; no registry serves it).
package com.vmware.vim.vmomi.core.types.impl;

/**
 * The names a binding package registers: its versions, its WSDL names with their types, and its
 * data object interfaces with their implementation classes (paired by index). A subclass fills
 * the fields in its constructor.
 */
public abstract class VmodlContextMetadata {
   protected int version;
   protected String[] versions;
   protected String namespace;
   protected String[] wsdlNames;
   protected String[] types;
   protected String[] dataObjectNames;
   protected String[] dataObjectTypes;
}
