package com.solbevo.vdi.logger;

import java.util.Stack;

/**
 * This interface defines all the stack methods to be used for providing support
 * for NDC (Nested Diagnostic Context) in logger framework.
 * 
 */
public interface ILogStack<T> {

    /**
     * Pushes an item onto the top of this stack.
     * 
     * @param message
     *            Message that needs to be pushed on NDC
     */
    public void push(String message);

    /**
     * Removes the object at the top of this stack and returns that String.
     * 
     * @return The String at the top of this stack.
     */
    public String pop();

    /**
     * Lookup the top String without removing it from the stack.
     * 
     * @return The String at the top of this stack.
     */
    public String peek();

    /**
     * Removes this stack.
     */
    public void remove();

    /**
     * Removes all objects from this stack.
     */
    public void clear();

    /**
     * Returns the depth of the current stack.
     * 
     * @return The depth of the current stack.
     */
    public int getDepth();

    /**
     * Clones this object.
     * 
     * @return the cloned stack.
     */
    public Stack<T> cloneStack();

    /**
     * Inherit the specified stack into the NDC.
     */
    public void inherit(Stack<T> stack);
}
