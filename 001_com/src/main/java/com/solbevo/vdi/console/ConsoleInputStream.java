/*
 * Wraps native console stdin as a java.io.InputStream. The read() method serves bytes from a chunk
 * of up to 8192 bytes fetched by WSConsoleNative.readStdin. It keeps that chunk in the is field
 * between calls and fetches a new one once it is used up. The two array reads loop over read() and
 * stop after a newline, so each call returns at most one line.
 */
package com.solbevo.vdi.console;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ConsoleInputStream extends InputStream {
    private  final static int  BUFFER_SIZE   = 8192;
    private ByteArrayInputStream is    = null;

    public int read() {
        // Starting at -1 makes a null stream fall into the refill branch below.
        int b = -1;
        if(is != null) {
            b = is.read();
        }

        if(is == null || b == -1) {
            //Input stream is null or is at EOF, start by reading console stdin for a new input stream
            is = null;
            byte buffer[] = new byte[BUFFER_SIZE];
            int bytesRead = WSConsoleNative.readStdin(buffer);
            // A result of zero or less counts as end of input; is stays null, so the next call
            // asks readStdin again.
            if(bytesRead > 0) {
                is = new ByteArrayInputStream(buffer, 0, bytesRead);
                b = is.read();
            } else {
                return -1;
            }
        }
        return b;
    }

    public int read(byte b[]) {
        //Reads until new line char is read.
        if(b.length == 0) {
            return 0;
        }
        int in = -1;
        int bytesRead = 0;
        for(int ii = 0; ii < b.length; ii++) {
            in = read();
            // End of input before any byte gives -1; after some bytes it returns the partial
            // count. For example, chunk "cd" with no newline returns 2 once readStdin reports
            // nothing more.
            if(in == -1) {
                if(ii == 0) {
                    return -1;
                } else {
                    return bytesRead;
                }
            } else {
                // read() returns 0 to 255 here, so the cast keeps the byte unchanged.
                b[ii] = (byte)in;
                bytesRead++;
                if(in == '\n') {
                    break;
                }
            }
        }
        return bytesRead;
    }

    public int read(byte b[], int off, int len) {
        //Reads until new line char is read.
        if(len == 0) {
            return 0;
        }
        if(off+len > b.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        int in = -1;
        int bytesRead = 0;
        for(int ii = off; ii < off+len; ii++) {
            in = read();
            if(in == -1) {
                if(ii == off) {
                    return -1;
                } else {
                    return bytesRead;
                }
            } else {
                b[ii] = (byte)in;
                bytesRead++;
                if(in == '\n') {
                    break;
                }
            }
        }
        return bytesRead;
    }
}
