package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The XML API's calls into the desktop's operating system. Account lookups use the system's
 * account tools; for the XML API a user's SID is the user's numeric id. Password checks and
 * changes go through PAM in the agent's native library; without that library they fail cleanly.
 */
public class XmlApiJniHandler {
    private static Logger log = Logger.getLogger(XmlApiJniHandler.class);
    private static final String LIBRARY_NAME = "vadcxmlapi";
    private static final boolean libraryLoaded = loadLibrary();

    private static boolean loadLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            log.warn("Native library " + System.mapLibraryName(LIBRARY_NAME)
                    + " is not available, XML API logon is disabled: " + e.getMessage());
            return false;
        }
    }

    /** The user's numeric id as text, or "" for an unknown user. */
    public String GetUserSid(String userName) {
        String uid = LinuxUtilities.GetUserUid(userName);
        return uid == null ? "" : uid;
    }

    /**
     * Adds the numeric ids of the groups of the user with this id. False when the user is
     * unknown.
     */
    public boolean GetUserGroups(String userSid, List<String> groups) throws IOException, InterruptedException {
        String user = firstField(run("getent", "passwd", userSid), 0);
        if (user == null) {
            return false;
        }
        String out = run("id", "-G", "--", user);
        if (out == null) {
            return false;
        }
        groups.addAll(Arrays.asList(out.trim().split("\\s+")));
        return true;
    }

    /** The numeric id of a group, or "" when there is none of that name. */
    public String GetGroupId(String groupName) throws IOException, InterruptedException {
        String gid = firstField(run("getent", "group", groupName), 2);
        return gid == null ? "" : gid;
    }

    /**
     * Checks the user's password with PAM. The password is as the client sent it.
     */
    public XmlApiUtils.UnixLoginError validateUserAuth(String userName, String password) {
        if (!libraryLoaded) {
            log.error("Cannot check the password of " + userName + ": no native library");
            return XmlApiUtils.UnixLoginError.UNIX_LOGIN_FAILED;
        }
        int rc = nativeValidateUserAuth(userName, password);
        XmlApiUtils.UnixLoginError[] values = XmlApiUtils.UnixLoginError.values();
        return rc >= 0 && rc < values.length ? values[rc] : XmlApiUtils.UnixLoginError.UNIX_LOGIN_FAILED;
    }

    public boolean ChangePassword(String userName, String oldPassword, String newPassword) {
        if (!libraryLoaded) {
            log.error("Cannot change the password of " + userName + ": no native library");
            return false;
        }
        return nativeChangePassword(userName, oldPassword, newPassword);
    }

    /** Restarts the machine through systemd; true when the restart was accepted. */
    public boolean RebootSystem() throws IOException, InterruptedException {
        return run("systemctl", "reboot") != null;
    }

    private static String firstField(String line, int index) {
        if (line == null) {
            return null;
        }
        String[] f = line.trim().split(":");
        return f.length > index && !f[index].isEmpty() ? f[index] : null;
    }

    /** The output of a command that ended with 0 within 10 s, else null. */
    private static String run(String... cmd) throws IOException, InterruptedException {
        File tmp = File.createTempFile("vadc", ".out");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp).start();
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            return p.exitValue() == 0 ? new String(Files.readAllBytes(tmp.toPath()), StandardCharsets.UTF_8) : null;
        } finally {
            tmp.delete();
        }
    }

    private native int nativeValidateUserAuth(String userName, String password);

    private native boolean nativeChangePassword(String userName, String oldPassword, String newPassword);
}
