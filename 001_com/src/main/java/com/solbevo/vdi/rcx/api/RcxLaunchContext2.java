/*
 * Adds one flag, isTrueSso, to the base launch context.
 */
package com.solbevo.vdi.rcx.api;

public interface RcxLaunchContext2 extends RcxLaunchContext {

	boolean isTrueSso();

}
