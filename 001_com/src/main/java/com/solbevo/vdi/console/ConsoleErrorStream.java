package com.solbevo.vdi.console;

import java.io.OutputStream;

/**
 * Sends System.err to the native console's error stream, byte for byte as written.
 */
public class ConsoleErrorStream extends OutputStream {

    @Override
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (len > 0) {
            WSConsoleNative.writeStderr(b, off, len);
        }
    }
}
