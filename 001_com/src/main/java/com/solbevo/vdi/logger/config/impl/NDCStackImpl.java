/*
 * Backs the ILogStack operations with log4j's ThreadContext nested stack, so each call reads or
 * changes only the calling thread's stack.
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.ILogStack;

import java.util.Stack;

import org.apache.logging.log4j.ThreadContext;

public class NDCStackImpl implements ILogStack<String> {
	@Override
	public void push(final String message) {
		ThreadContext.push(message);
	}

	@Override
	public String pop() {
		return ThreadContext.pop();
	}

	@Override
	public void remove() {
		ThreadContext.removeStack();
	}

	@Override
	public int getDepth() {
		return ThreadContext.getDepth();
	}

	@Override
	public Stack<String> cloneStack() {
		final ThreadContext.ContextStack stack = ThreadContext.cloneStack();
		final Stack<String> retStack = new Stack<String>();
		// The elements are pushed in list order, which rebuilds the same order with the
		// last-pushed element on top.
		for (final String element : stack.asList()) {
			retStack.push(element);
		}
		return retStack;
	}

	@Override
	public void inherit(final Stack<String> stack) {
		// Replaces the calling thread's whole stack with the given one.
		ThreadContext.setStack(stack);
	}

    @Override
    public String peek() {
        return ThreadContext.peek();
    }

    @Override
    public void clear() {
        ThreadContext.clearStack();
    }
}
