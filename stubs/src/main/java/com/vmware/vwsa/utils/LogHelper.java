// Stand-in for the vwsa utility LogHelper (outside code, not on Maven Central): short text of an
// exception for log lines and error messages.
package com.vmware.vwsa.utils;

public final class LogHelper {
    private LogHelper() {
    }

    /**
     * The class and message of the deepest cause, e.g. "ConnectException: Connection refused";
     * null for a null throwable.
     */
    public static String getCause(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message == null ? root.getClass().getSimpleName()
                : root.getClass().getSimpleName() + ": " + message;
    }
}
