/*
 * Maps exception classes to HTTP-style response codes, falling back to 400 for anything not
 * registered.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

import java.util.HashMap;

public class ExceptionMap {
    
    private static HashMap<Class<? extends Exception>, Integer> exceptionMap = new HashMap<>();
    static {
        exceptionMap.put(CsrfTokenException.class, 401);
        exceptionMap.put(IllegalUrlException.class, 404);
        exceptionMap.put(ViewServiceFaultException.class, 400);

        // Other Exceptions use the default value 400
    }

    public static int getResponseCode(Exception e) {
        // Lookup is by exact runtime class, so a subclass of a registered exception gets the
        // default 400, not its parent's code.
        Integer responseCode = exceptionMap.get(e.getClass());
        if (responseCode != null) {
            return responseCode;
        }
        return 400;
    }

}
