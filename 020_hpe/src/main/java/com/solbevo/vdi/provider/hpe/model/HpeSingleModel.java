package com.solbevo.vdi.provider.hpe.model;

/**
 * Abstract base class for responses that wrap a single item.
 * 
 * @param <T> The type of the item wrapped in the response
 */
public abstract class HpeSingleModel<T> {
    /**
     * Both subclasses implement this with a Lombok getter on a field named item.
     */
    protected abstract T getItem();
}
