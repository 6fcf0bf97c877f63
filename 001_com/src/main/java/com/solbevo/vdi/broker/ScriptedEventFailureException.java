/*
 * Checked exception that carries only a message, for a scripted event failure.
 */
package com.solbevo.vdi.broker;

public class ScriptedEventFailureException extends Exception{

	private static final long serialVersionUID = 1L;

	public ScriptedEventFailureException(String message){
		super(message);
	}
}
