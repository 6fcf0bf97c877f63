package com.solbevo.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters provided as part of the executor configuration.
 */
public class ExecutorParameters
{
    private HashMap<String,String> parameters = new HashMap<String,String>();
    
    /**
     * Adds a parameter to the set of extra parameters.
     * 
     * Parameter names are case-insensitive; they are stored in lower case.
     * 
     * @param parameterName
     * @param parameterValue
     */
    public void addParameter(String parameterName, String parameterValue)
    {
        // Lookups lower-case the name too, so "Max" and "MAX" hit the same entry; a null name
        // throws NullPointerException.
        this.parameters.put(parameterName.toLowerCase(), parameterValue);
    }
    
    public String getParameter(String parameterName)
    {
        return this.parameters.get(parameterName.toLowerCase());
    }
    
    /**
     * A shallow copy, so changes to the returned map do not reach the stored parameters.
     */
    public Map<String,String> getParameters()
    {
        // cloned so the maps maintained by this class are read only 
        return (Map<String, String>) this.parameters.clone();
    }
}
