/*
 * Lists eight field value kinds, such as string, secret, list and instant.
 */
package com.solbevo.vdi.provider.api.enums;

public enum FieldType {
    STRING,
    NUMBER,
    BOOLEAN,
    SELECT,
    SECRET,
    OBJECT,
    LIST,
    INSTANT;
}
