/*
 * Loads one of two native console libraries and declares the static native methods that the
 * console streams use for stdout, stderr, stdin and echo control.
 */
package com.solbevo.vdi.console;

public class WSConsoleNative {
    private static String dllName = "ws_consolesupport";
    private static String dllNameMfw = "ws_consolesupport_mfw";

    public final static void loadLibrary(boolean useMfw) {
        System.loadLibrary(useMfw ? dllNameMfw : dllName);
    }

    public native static void writeStdout(byte[] buffer, int offset, int len);

    public native static void writeStderr(byte[] buffer, int offset, int len);

    public native static int readStdin(byte[] buffer);

    public native static void enableEcho(boolean enable);
}
