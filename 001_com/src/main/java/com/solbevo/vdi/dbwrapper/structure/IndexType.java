/*
 * Kinds of column index; Function is the only kind defined.
 */
package com.solbevo.vdi.dbwrapper.structure;

public enum IndexType {
    Function
}
