package com.solbevo.vdi.logger;

import com.solbevo.vdi.logger.config.impl.NDCStackImpl;

import java.util.Stack;

/**
 * This class manages log4j's NDC (Nested Diagnostic Context) context specific calls. A NDC
 * (Nested Diagnostic Context) can be set via a static variable "NDC". This is a context specific
 * variable which is used to print values at the appender level.
 * 
 * There is one to one relationship between the Thread local storage and the logger and logger has a
 * inheritable stack which follows the thread.
 */
public class NDC {
	// Creation and retrieval of LogStack compile time class.
	private static final ILogStack<?> iLogStack = new NDCStackImpl();

	/**
	 * Push value onto NDC stack.
	 * 
	 * @param message
	 *            message to be pushed on to the stack.
	 */
	public static void push(String message) {
		// The value lives in log4j's ThreadContext, so only the calling thread sees it.
		iLogStack.push(message);
	}

	/**
	 * Pops values from stack. The value is removed from the stack.
	 * 
	 * @return message from the stack.
	 */
	public static String pop() {
		return iLogStack.pop();
	}

	/**
	 * Removes all entries from the NDC stack associated with the thread.
	 */
	public static void remove() {
		// Clears entries left by earlier work on the same thread.
		iLogStack.remove();
	}

	/**
	 * Returns stack size.
	 * 
	 * @return stack size.
	 */
	public static int getDepth() {
		return iLogStack.getDepth();
	}

	/**
	 * Clones stack.
	 * 
	 * @return cloned stack.
	 */
	public static Stack cloneStack() {
		// The result is a copy, so changing it does not change this thread's stack.
		return iLogStack.cloneStack();
	}

	/**
	 * Given a stack it is added to the current thread context. The current stack is destroyed and
	 * replaced by the given stack.
	 */
	public static void inherit(Stack stack) {
		// Paired with cloneStack, this lets a context taken on one thread be carried to another
		// thread.
		iLogStack.inherit(stack);
	}
}
