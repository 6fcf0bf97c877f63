package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.model.request.VmRequest;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class HVCommon {

    private HVCommon() {
        // Prevent instantiation
    }

    private static final Logger log = Logger.getLogger(HVCommon.class);

    /**
     * Check if array is not null and has elements
     * 
     * @param array Array to check
     * @return true if array is valid, false otherwise
     */
    public static <T> boolean isValidArray(T[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Check if char array is not null and has elements
     * 
     * @param array Char array to check
     * @return true if array is valid, false otherwise
     */
    public static boolean isValidCharArray(char[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Check if array index is valid
     * 
     * @param array Array to check
     * @param index Index to check
     * @return true if index is valid, false otherwise
     */
    public static <T> boolean isValidIndex(T[] array, int index) {
        return array != null && index >= 0 && index < array.length;
    }

    /**
     * Check if string is null or empty
     * 
     * @param str String to check
     * @return true if string is null or empty, false otherwise
     */
    public static boolean isStringEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Check if list is null or empty
     * 
     * @param list List to check
     * @return true if list is null or empty, false otherwise
     */
    public static <T> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Check if all parameters are not null
     * 
     * @param params Parameters to check
     * @return true if all parameters are not null, false otherwise
     */

    public static boolean requireNonNull(Object... params) {
        try {
            for (Object param : params) {
                if (param == null) {
                    log.error("Required parameter is null");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Exception while checking for null parameters", e);
            return false;
        }
    }

    /**
     * Get escaped string for PowerShell command injection prevention
     * Replaces single quotes with two single quotes for PowerShell string
     * literals
     * 
     * @param input Input string that may contain single quotes
     * @return String with single quotes doubled for safe PowerShell embedding
     */
    public static String getEscapedString(String input) {
        return isStringEmpty(input) ? "" : input.replace("'", "''");
    }

    public static void requireNonEmptyString(String value, String fieldName) {
        if (isStringEmpty(value)) {
            throw new IllegalArgumentException(fieldName + " cannot be null or empty");
        }
    }

    public static void requireValidCharArray(char[] value, String fieldName) {
        if (!isValidCharArray(value)) {
            throw new IllegalArgumentException(fieldName + " cannot be null or empty");
        }
    }

    public static void requireNonNullObject(Object obj, String fieldName) {
        if (obj == null) {
            throw new IllegalArgumentException(fieldName + " cannot be null");
        }
    }

    /**
     * Convert Boolean to PowerShell boolean string
     * 
     * @param value Boolean value
     * @return "$true" or "$false"
     */
    public static String BooleanToString(Boolean value) {
        return (value != null && value) ? "$true" : "$false";
    }
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Get first VmSpec from VmRequest
     * 
     * @param request VmRequest
     * @param operationType Operation type
     * @return First VmSpec, or null if validation fails
     */
    public static VmSpec getFirstVmSpec(VmRequest request, HVOperationType operationType) {
        if (isListEmpty(request.getVmSpecs())) {
            log.error("VmSpecs list is null or empty for operation: " + operationType.getDisplayName());
            return null;
        }
        return request.getVmSpecs().get(0);
    }

    /**
     * Normalize MAC address
     * 
     * @param macAddress MAC address
     * @return Normalized MAC address
     */
    public static String normalizeMacAddress(String macAddress) {
        if (isStringEmpty(macAddress)) {
            return macAddress;
        }
        if (isStringEmpty(macAddress.replaceAll("[0:-]", ""))) {
            return "";
        }
        return macAddress;
    }

    /**
     * Clear char array contents for security
     * Sets all elements to null char
     * 
     * @param array Char array to clear
     */
    public static void clearCharArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, '\u0000');
        }
    }
}
