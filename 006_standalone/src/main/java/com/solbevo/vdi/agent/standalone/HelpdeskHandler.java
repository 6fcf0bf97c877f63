/*
 * Turns helpdesk requests from a parameter map into XML fragment strings: handleRequest reads the
 * opcode and dispatches to one private builder per operation. Any exception thrown by a builder
 * becomes a generic ERROR element. The setters push in the user name, display and client info that
 * the builders read, while setUserName and doLogoutDesktop stamp the logon and logout times. The
 * process answers read the /proc tree and /etc/passwd directly and match processes to the session
 * user by numeric uid.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.standalone.utility.HelpdeskPlugin;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Answers the broker's helpdesk operations for the session of one desktop: performance figures,
 * the user's processes, ending one of them, the client information and the logon time. Each
 * answer is an XML fragment; failures are an ERROR element.
 */
public class HelpdeskHandler {
    private static Logger log = Logger.getLogger(HelpdeskHandler.class);
    /**
     * Request parameter naming the operation; the OP_ values below are its accepted values,
     * matched case-sensitively by the switch in handleRequest.
     */
    public static final String OPCODE = "opcode";
    public static final String OP_PERFORMANCE = "Performance";
    public static final String OP_PROCESS_METRICS = "ProcessMetrics";
    public static final String OP_END_PROCESS = "EndProcess";
    public static final String OP_CLIENT_INFO = "ClientInfo";
    public static final String OP_LOGON_TIME = "LogonTimeInfo";
    /**
     * Request parameter holding the decimal process id for EndProcess.
     */
    public static final String PARAM_PID = "PID";

    /**
     * Root of the per-process directories; each all-digit child name is a pid whose status file
     * readStatus parses.
     */
    private static final Path PROC = Paths.get("/proc");

    /**
     * Written by the setters and read by the request builders without locking; volatile makes each
     * write visible to the thread that answers requests.
     */
    private volatile String userName;
    private volatile String display;
    private volatile Map<String, String> clientInfo;
    /**
     * Milliseconds since the epoch; 0 means no logon seen yet, which logonTimeInfo answers with an
     * error, and a logoutTime of 0 means not logged out.
     */
    private volatile long logonTime = 0;
    private volatile long logoutTime = 0;

    public void setUserName(String userName) {
        // Only a different non-null name starts a new logon: setting the same name again keeps the
        // first logon time, and setting null keeps both times.
        if (userName != null && !userName.equals(this.userName)) {
            logonTime = System.currentTimeMillis();
            logoutTime = 0;
        }
        this.userName = userName;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setClientInfo(Map<String, String> clientInfo) {
        // The caller's map is copied, so later changes to it do not reach helpdesk answers.
        this.clientInfo = clientInfo == null ? null : new HashMap<String, String>(clientInfo);
    }

    /**
     * Notes that the desktop is logging out; later answers report the logout time.
     */
    public void doLogoutDesktop() {
        // A later setUserName with a different name resets this to 0.
        logoutTime = System.currentTimeMillis();
        log.debug("Helpdesk: user " + userName + " logging out of display " + display);
    }

    public String handleRequest(Map<String, String> params) {
        // A null map or a missing opcode yields the error answer instead of a
        // NullPointerException.
        String opcode = params == null ? null : params.get(OPCODE);
        if (StringUtils.isEmpty(opcode)) {
            return error("Missing helpdesk operation");
        }
        try {
            switch (opcode) {
            case OP_PERFORMANCE:
                return performance();
            case OP_PROCESS_METRICS:
                return processMetrics();
            case OP_END_PROCESS:
                // A missing PID arrives as null and endProcess rejects it.
                return endProcess(params.get(PARAM_PID));
            case OP_CLIENT_INFO:
                return clientInformation();
            case OP_LOGON_TIME:
                return logonTimeInfo();
            default:
                return error("Unsupported helpdesk operation " + opcode);
            }
        } catch (Exception e) {
            // Every builder failure is logged here and answered with a generic ERROR element, so
            // callers get XML instead of an exception.
            log.error("Helpdesk operation " + opcode + " failed: " + e.getMessage());
            return error("Helpdesk operation " + opcode + " failed");
        }
    }

    private String performance() {
        if (!HelpdeskPlugin.isStarted()) {
            return error("Performance data is not collected");
        }
        StringBuilder sb = new StringBuilder();
        // Usage figures are rounded to one decimal place and disk figures to two, e.g. 42.46 is
        // written as 42.5 here.
        element(sb, "CPUUSAGE", String.format("%.1f", HelpdeskPlugin.getCpuUsage()));
        element(sb, "MEMORYUSAGE", String.format("%.1f", HelpdeskPlugin.getMemoryUsage()));
        element(sb, "DISKREADLATENCY", String.format("%.2f", HelpdeskPlugin.getDiskReadLatency()));
        element(sb, "DISKWRITELATENCY", String.format("%.2f", HelpdeskPlugin.getDiskWriteLatency()));
        element(sb, "DISKQUEUELENGTH", String.format("%.2f", HelpdeskPlugin.getDiskQueueLength()));
        return sb.toString();
    }

    private String processMetrics() throws IOException {
        if (StringUtils.isEmpty(userName)) {
            return error("No user is logged on");
        }
        // Resolved once per request; when the user has no passwd entry uid is null, every process
        // is skipped and the answer is an empty PROCESSES element.
        String uid = uidOf(userName);
        StringBuilder sb = new StringBuilder("<PROCESSES>");
        File[] entries = PROC.toFile().listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Only all-digit names are process directories; entries such as self are skipped.
                if (!entry.getName().matches("\\d+")) {
                    continue;
                }
                Map<String, String> status = readStatus(entry.toPath());
                // A null status means the process ended between the listing and the read. The
                // first field of the Uid line is the real uid.
                if (status == null || uid == null || !uid.equals(firstField(status.get("Uid")))) {
                    continue;
                }
                sb.append("<PROCESS>");
                element(sb, "PID", entry.getName());
                element(sb, "NAME", status.get("Name"));
                // VmRSS reads like "1234 kB", so firstField keeps the number in kB; a status
                // without that line is written as the text "null".
                element(sb, "MEMORY", firstField(status.get("VmRSS")));
                sb.append("</PROCESS>");
            }
        }
        sb.append("</PROCESSES>");
        return sb.toString();
    }

    private String endProcess(String pid) {
        // Digits only, so "12a" or "../1" is rejected before any path is built from the pid.
        if (StringUtils.isEmpty(pid) || !pid.matches("\\d+")) {
            return error("Invalid process id " + pid);
        }
        Map<String, String> status = readStatus(PROC.resolve(pid));
        String uid = userName == null ? null : uidOf(userName);
        // Only a process of the session's user may be ended from the helpdesk.
        if (status == null || uid == null || !uid.equals(firstField(status.get("Uid")))) {
            return error("Process " + pid + " does not belong to the session user");
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(Long.parseLong(pid));
        // destroy asks for normal termination and returns false when the request could not be
        // made, for example when the process has already gone.
        if (!handle.isPresent() || !handle.get().destroy()) {
            return error("Failed to end process " + pid);
        }
        StringBuilder sb = new StringBuilder();
        element(sb, "RESULT", "OK");
        return sb.toString();
    }

    private String clientInformation() {
        // Read into a local so that a concurrent setClientInfo cannot swap the map between the
        // null check and the loop.
        Map<String, String> info = clientInfo;
        if (info == null) {
            return error("No client is connected");
        }
        StringBuilder sb = new StringBuilder("<CLIENTINFO>");
        for (Map.Entry<String, String> e : info.entrySet()) {
            // Keys are escaped for use inside the double-quoted attribute, and a null value is
            // written as "null".
            sb.append("<VALUE NAME=\"").append(StringEscapeUtils.escapeXml10(e.getKey())).append("\">")
                    .append(StringEscapeUtils.escapeXml10(String.valueOf(e.getValue()))).append("</VALUE>");
        }
        sb.append("</CLIENTINFO>");
        return sb.toString();
    }

    private String logonTimeInfo() {
        if (logonTime == 0) {
            return error("No user is logged on");
        }
        StringBuilder sb = new StringBuilder();
        element(sb, "LOGONTIME", Long.toString(logonTime));
        // LOGOUTTIME appears only after doLogoutDesktop and until the next new logon.
        if (logoutTime != 0) {
            element(sb, "LOGOUTTIME", Long.toString(logoutTime));
        }
        return sb.toString();
    }

    private static String uidOf(String user) {
        try {
            // Each passwd line is name:password:uid:..., so field 2 is the uid; the first matching
            // line wins and the file is read again on every call.
            for (String line : Files.readAllLines(Paths.get("/etc/passwd"), StandardCharsets.UTF_8)) {
                String[] f = line.split(":");
                // The length check skips blank or short lines that have no uid field.
                if (f.length > 2 && f[0].equals(user)) {
                    return f[2];
                }
            }
        } catch (IOException e) {
            // On a read failure the method returns null, which the callers treat as an unknown
            // user.
            log.debug("Failed to read accounts: " + e.getMessage());
        }
        return null;
    }

    private static Map<String, String> readStatus(Path procDir) {
        try {
            Map<String, String> status = new HashMap<String, String>();
            // Status lines read "Key:\tValue"; the value is trimmed of the tab.
            for (String line : Files.readAllLines(procDir.resolve("status"), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines with no key before the colon.
                if (colon > 0) {
                    status.put(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            }
            return status;
        } catch (IOException e) {
            // The process ended meanwhile.
            return null;
        }
    }

    private static String firstField(String value) {
        // E.g. "1000\t1000\t1000\t1000" gives "1000"; an empty value gives "".
        return value == null ? null : value.trim().split("\\s+")[0];
    }

    private static void element(StringBuilder sb, String name, String value) {
        // Only the value is escaped, so name must be a literal tag name.
        sb.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml10(String.valueOf(value)))
                .append("</").append(name).append('>');
    }

    private static String error(String msg) {
        return "<ERROR>" + StringEscapeUtils.escapeXml10(msg) + "</ERROR>";
    }
}
