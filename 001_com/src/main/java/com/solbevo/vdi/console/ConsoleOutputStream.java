package com.solbevo.vdi.console;

import java.io.OutputStream;

/**
 * Sends System.out to the native console. Bytes go out as they are written; there is no buffer of
 * its own, so flush has nothing to do.
 */
public class ConsoleOutputStream extends OutputStream {

    @Override
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (len > 0) {
            WSConsoleNative.writeStdout(b, off, len);
        }
    }
}
