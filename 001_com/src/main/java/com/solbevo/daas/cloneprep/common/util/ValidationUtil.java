/*
 * Guards for service inputs. Each throws CPInvalidParameterException with the parameter name and
 * the NullOrEmpty reason, and FaultUtil.toCPFault turns that into ClonePrepInvalidParamFault. The
 * message is the name followed by the rule it broke.
 */
package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPInvalidParameterException;

/**
 * Parameter checks for service inputs. A failed check throws CPInvalidParameterException naming
 * the parameter.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    public static void validateNotNull(Object value, String paramName) {
        if (value == null) {
            throw new CPInvalidParameterException(paramName + " must not be null", paramName,
                    CPInvalidParameterException.Reason.NullOrEmpty);
        }
    }

    public static void validateNotBlank(String value, String paramName) {
        // Goes through StringUtil.isBlank, so whitespace-only text such as "  " is rejected as
        // well as null and empty.
        if (StringUtil.isBlank(value)) {
            throw new CPInvalidParameterException(paramName + " must not be blank", paramName,
                    CPInvalidParameterException.Reason.NullOrEmpty);
        }
    }

    public static void validateNotEmpty(Object[] values, String paramName) {
        // Only the array itself is checked; null elements inside a non-empty array pass.
        if (values == null || values.length == 0) {
            throw new CPInvalidParameterException(paramName + " must not be empty", paramName,
                    CPInvalidParameterException.Reason.NullOrEmpty);
        }
    }
}
