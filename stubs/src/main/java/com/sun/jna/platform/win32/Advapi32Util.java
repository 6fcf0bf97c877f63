// Stand-in for the Windows registry as jna-platform's Advapi32Util reads it. Off Windows the real
// class cannot reach a registry: JNA calls Advapi32 with the stdcall convention, which its native
// dispatch takes only on Windows ("Unrecognized calling convention: 63"), so no native library can
// answer in its place. This class, before the jar's on the class path, answers as an empty
// registry does: no key, no value. Only the members the program calls (CBHealth).
package com.sun.jna.platform.win32;

import com.sun.jna.platform.win32.WinReg.HKEY;

public abstract class Advapi32Util {

    private Advapi32Util() {
    }

    public static boolean registryKeyExists(HKEY root, String key) {
        return false;
    }

    public static boolean registryValueExists(HKEY root, String key, String value) {
        return false;
    }

    public static String[] registryGetKeys(HKEY root, String keyPath) {
        throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND);
    }

    public static String registryGetStringValue(HKEY root, String key, String value) {
        throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND);
    }
}
