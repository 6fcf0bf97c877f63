/*
 * Carries a task's outcome: a ResultCode, an optional message and a map of named string values.
 * ResultCode maps to the integers 0, 1 and 2, and int2Result turns an integer back into a code
 * through a lazily built lookup map.
 */
package com.solbevo.vdi.common.taskframework;

import java.util.HashMap;
import java.util.Map;

public class Result
{

    /**
     * The result message of the task
     */
    private String resultMessage;

    private ResultCode resultCode;

    public enum ResultCode
    {
        OK(0), ERROR(1), WARNING(2);

        private int ldap_value;

        ResultCode(int value)
        {
            ldap_value = value;
        }

        public int getLdapValue()
        {
            return ldap_value;
        }
        
        
        /**
         * Guards the one-time build of lookup. Because lookup is volatile, a reader that sees it
         * non-null also sees its filled entries.
         */
        static Object syncObject = new Object();
        static volatile Map<Integer, ResultCode> lookup = null;
        
        /**
         * Converts the integer value for these results to the ResultCode enumeration.
         * 
         * @param resultc the integer value of the result code
         * @return the matching ResultCode
         * @throws TaskValueNotSetException if no ResultCode has that value
         */
        public static ResultCode int2Result(int resultc) throws TaskValueNotSetException
        {
            if (lookup == null)
            {
                synchronized(syncObject)
                {
                    if (lookup == null)
                    {
                        // The map is filled in a local and only then published, so no thread can
                        // see a half-built table. For example, int2Result(2) gives WARNING, while
                        // int2Result(5) finds nothing and throws TaskValueNotSetException.
                        Map<Integer, ResultCode> tmpLookup = new HashMap<Integer, ResultCode>();
                        tmpLookup.put(OK.getLdapValue(), OK);
                        tmpLookup.put(ERROR.getLdapValue(), ERROR);
                        tmpLookup.put(WARNING.getLdapValue(), WARNING);
                        lookup = tmpLookup;
                    }
                }
            }

            ResultCode code = lookup.get(resultc);
            if (code == null)
            {
                throw new TaskValueNotSetException("Result code " + resultc + " is not a defined code.");
            }
            
            return lookup.get(resultc);
        }
    }

    private HashMap<String, String> resultValues = new HashMap<String, String>();

    public ResultCode getResultCode()
    {
        return resultCode;

    }

    public String getResultMessage()
    {
        return resultMessage;
    }

    /**
     * Returns the map itself, so callers also see values added later by addResultValue.
     */
    public synchronized Map<String, String> getResultValues()
    {
        return resultValues;
    }

    public synchronized void addResultValue(String resultName,
            String resultValue)
    {
        resultValues.put(resultName, resultValue);
    }

    public Result(ResultCode resultCode, String resultMessage)
    {
        this.resultMessage = resultMessage;
        this.resultCode = resultCode;
    }
    
    @Override
    public String toString()
    {
        // Renders as "Code=OK, Message=done" when a message is set, or as "Code=ERROR, No message
        // set" when it is null.
        StringBuffer buf = new StringBuffer("Code=");
        buf.append(resultCode);
        
        if (resultMessage != null)
        {
            buf.append(", Message=");
            buf.append(resultMessage);
        }
        else
        {
            buf.append(", No message set");
        }
        
        return buf.toString();
    }
}
