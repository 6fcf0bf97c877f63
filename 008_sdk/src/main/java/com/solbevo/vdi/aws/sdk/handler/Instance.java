/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.solbevo.vdi.aws.sdk.handler;

public class Instance {
}
