package com.solbevo.vdi.ob.tunnelservice;

/**
 * Renders exceptions for one-line log messages.
 */
public final class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    /**
     * @return the exception and its causes, "Type: message; caused by Type: message"
     */
    public static String format(Throwable t) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (Throwable c = t; c != null && depth < 10; c = c.getCause() == c ? null : c.getCause(), depth++) {
            if (depth > 0) {
                sb.append("; caused by ");
            }
            sb.append(c.getClass().getSimpleName());
            if (c.getMessage() != null) {
                sb.append(": ").append(c.getMessage());
            }
        }
        return sb.toString();
    }
}
