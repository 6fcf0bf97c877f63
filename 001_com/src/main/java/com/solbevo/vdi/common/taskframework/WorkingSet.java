/*
 * Persistent key/value store returned by TaskManager.getWorkingSet; getValue declares
 * TaskValueNotSetException.
 */
package com.solbevo.vdi.common.taskframework;

import java.util.Map;

public interface WorkingSet {

    public Map<String, String> getValues();

    public String getValue(String key) throws TaskValueNotSetException;

    public void addValue(String key, String value);

	public void removeValue (String key);
}
