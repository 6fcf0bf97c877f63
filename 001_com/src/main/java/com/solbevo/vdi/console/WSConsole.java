/*
 * Lazily creates a single console that loads the native library and then replaces System.out,
 * System.err and System.in with the console streams encoded as UTF-8. The library must be loaded
 * first because those streams call native methods. readLine and readPassword then read one UTF-8
 * line from the redirected System.in, and readPassword turns echo off around the read.
 */
package com.solbevo.vdi.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class WSConsole {
    private static boolean initialized = false;
    private static WSConsole console = null;

    public static synchronized WSConsole getInstance() {
        return getInstance(false);
    }

    /**
     * useMfw only chooses the library on the first call; later calls return the existing instance
     * whatever flag they pass.
     */
    public static synchronized WSConsole getInstance(boolean useMfw) {
        if(console == null) {
            WSConsoleNative.loadLibrary(useMfw);
            console = new WSConsole();
            console.init();
        }
        return console;
    }

    public synchronized void init() {
        if(!initialized) {
            ConsoleOutputStream cos = new ConsoleOutputStream();
            ConsoleErrorStream ces = new ConsoleErrorStream();
            ConsoleInputStream cis = new ConsoleInputStream();
            PrintStream pos;
            PrintStream pes;
            try {
                // Autoflush is off, so output reaches the native writer only when the print
                // streams flush.
                pos = new PrintStream(cos, false, "UTF-8");
                pes = new PrintStream(ces, false, "UTF-8");
                System.setOut(pos);
                System.setErr(pes);
                System.setIn(cis);
            } catch(UnsupportedEncodingException e) {
                //If redirection could not be set up, just tell the user and continue
                System.err.println("Failed to redirect console streams:" + e.getMessage());
            }
        }
    }

    public String readLine() {
        String line = null;
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            line = br.readLine();
        } catch(Exception e) {
            //If unable to read from user, exit immediately
            System.err.println("Fatal error trying to read user input:" + e.getMessage());
            // A read failure ends the whole process with status 1, not just this call.
            System.exit(1);
        }
        return line;
    }

    public char[] readPassword(String fmt, Object ... args) {
        // The prompt is printed without a newline so the typed password follows it on the same
        // line.
        System.out.print(String.format(fmt, args));
        return readPassword();
    }

    public char[] readPassword() {
        String line = null;
        BufferedReader br;
        // Echo is turned off before reading, and the finally block turns it back on and prints a
        // newline on every path, including the null return from the catch.
        WSConsoleNative.enableEcho(false);
        try {
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            line = br.readLine();
        } catch(Exception e) {
            return null;
        } finally {
            WSConsoleNative.enableEcho(true);
            System.out.print('\n');
        }

        // Both end of input and an empty line return null, so a caller cannot tell them apart.
        if(line == null || line.length() == 0) {
            return null;
        }
        return line.toCharArray();
    }
}
