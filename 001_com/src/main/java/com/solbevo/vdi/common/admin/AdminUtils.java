package com.solbevo.vdi.common.admin;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Administrative operations of the broker, done by the local admin service (queue
 * {@value #ADMIN_QUEUE}), and small helpers around them. A failed operation throws
 * {@link AdminException} with the service's error.
 */
public final class AdminUtils {

    public static final String ADMIN_QUEUE = "ws_admin";
    /** 100-ns intervals between 1601-01-01 (Windows file time) and 1970-01-01. */
    static final long FILETIME_EPOCH_OFFSET = 116444736000000000L;

    private static final Logger log = Logger.getLogger(AdminUtils.class);

    private AdminUtils() {
    }

    // ------------------------------------------------------------------ helpers

    /**
     * @return true when the name has the form user@domain
     */
    public static boolean isAUpn(String name) {
        if (name == null) {
            return false;
        }
        int at = name.indexOf('@');
        return at > 0 && at == name.lastIndexOf('@') && at < name.length() - 1 && name.indexOf('\\') < 0;
    }

    /**
     * @return "domain\\user", or the user alone when there is no domain or the user is a UPN
     */
    public static String getUserIdentity(String domain, String user) {
        if (domain == null || domain.isEmpty() || isAUpn(user)) {
            return user;
        }
        return domain + "\\" + user;
    }

    /**
     * @param fileTime a Windows file time (100-ns intervals since 1601); 0 and Long.MAX_VALUE mean
     *                 "never" and are returned as they are
     * @return the same time in ms since 1970
     */
    public static long fileTimeToUnixTime(long fileTime) {
        if (fileTime == 0 || fileTime == Long.MAX_VALUE) {
            return fileTime;
        }
        return (fileTime - FILETIME_EPOCH_OFFSET) / 10_000L;
    }

    /**
     * @return the folder for the product's application data
     */
    public static String getAppdataLocation() throws AdminException {
        String base = System.getenv("ProgramData");
        if (base == null || base.isEmpty()) {
            base = System.getenv("ALLUSERSPROFILE");
        }
        if (base == null || base.isEmpty()) {
            PropertyBag resp = call("getAppdataLocation", new PropertyBag());
            base = resp.get("path", null);
            if (base == null) {
                throw new AdminException("no application data location");
            }
            return base;
        }
        return base + File.separator + "Solbevo" + File.separator + "Horizon";
    }

    // ------------------------------------------------------------------ configuration

    /**
     * @return the domain configuration; its error is set when it could not be read
     */
    public static PropertyBag loadDomainConfig() {
        PropertyBag resp = new PropertyBag();
        int rc = MessageHandler.SendMsg(ADMIN_QUEUE, "loadDomainConfig", new PropertyBag(), resp);
        if (rc != 0 && resp.getError() == 0) {
            resp.setError(rc, resp.formatError(rc));
        }
        return resp;
    }

    public static PropertyBag getClusterInfo() throws AdminException {
        return call("getClusterInfo", new PropertyBag());
    }

    /**
     * @param encodedHash the Base64 hash of the backup password
     * @return the backup protection data the service derives from it
     */
    public static PropertyBag getEncodedBackupProtectionInfo(String encodedHash) throws AdminException {
        PropertyBag req = new PropertyBag();
        req.add("hash", encodedHash);
        return call("getEncodedBackupProtectionInfo", req);
    }

    /**
     * @return the sessions known to the cluster, by session id; none when they cannot be read
     */
    public static Map<String, AdminSessionInfo> getSessionInformation() {
        PropertyBag resp;
        try {
            resp = call("getSessionInformation", new PropertyBag());
        } catch (AdminException e) {
            log.warn("Cannot read session information: " + e.getMessage());
            return new LinkedHashMap<>();
        }
        Map<String, AdminSessionInfo> sessions = new LinkedHashMap<>();
        for (PropertyBag s : resp.getBags("session")) {
            String id = s.get("id", null);
            if (id == null) {
                continue;
            }
            AdminSessionInfo info = sessions.computeIfAbsent(id, k -> new AdminSessionInfo());
            String type = s.get("server-type", AdminSessionInfo.ServerType.SERVER_CB.name());
            AdminSessionInfo.ServerType serverType;
            try {
                serverType = AdminSessionInfo.ServerType.valueOf(type);
            } catch (IllegalArgumentException e) {
                serverType = AdminSessionInfo.ServerType.SERVER_CB;
            }
            info.addSessionEntry(s.get("server", ""), serverType);
        }
        return sessions;
    }

    // ------------------------------------------------------------------ foreign security principals

    /**
     * @param context   the directory context of the caller, or null for the service's own
     * @param forceRefresh true to read the token again rather than use the cached one
     * @return the pod's sync token of foreign security principals
     */
    public static long getPodFSPSyncToken(Object context, boolean forceRefresh) throws AdminException {
        PropertyBag req = new PropertyBag();
        req.addBool("force", forceRefresh);
        PropertyBag resp = call("getPodFSPSyncToken", req);
        try {
            return Long.parseLong(resp.get("token", "0").trim());
        } catch (NumberFormatException e) {
            throw new AdminException("invalid FSP sync token " + resp.get("token", null));
        }
    }

    /**
     * Updates the foreign security principal of one user or group.
     */
    public static void updateSingleUserFSP(Object context, String sid, boolean force, String userContextToken,
                                           List<String> secondaryTokens, boolean logErrorsAsInfo) throws AdminException {
        PropertyBag req = withTokens(userContextToken, secondaryTokens);
        req.add("sid", sid);
        req.addBool("force", force);
        callLogged("updateSingleUserFSP", req, logErrorsAsInfo);
    }

    /**
     * Updates the foreign security principals of all users.
     */
    public static void updateAllUserFSPs(Object context) throws AdminException {
        call("updateAllUserFSPs", new PropertyBag());
    }

    // ------------------------------------------------------------------ entitlements and owners

    /**
     * @return the machines of the user's assignments that the user is no longer entitled to
     */
    public static List<AdminMachineInfo> getUnentitledMachines(Object context, String userContextToken,
                                                               List<String> secondaryTokens, boolean logErrorsAsInfo)
            throws AdminException {
        PropertyBag resp = callLogged("getUnentitledMachines", withTokens(userContextToken, secondaryTokens),
                logErrorsAsInfo);
        List<AdminMachineInfo> machines = new ArrayList<>();
        for (PropertyBag m : resp.getBags("machine")) {
            machines.add(new AdminMachineInfo(m));
        }
        return machines;
    }

    /**
     * @return the policies of desktops the user is no longer entitled to
     */
    public static List<AdminPolicyInfo> getUnentitledPolicies(Object context, String userContextToken,
                                                              List<String> secondaryTokens, boolean logErrorsAsInfo)
            throws AdminException {
        PropertyBag resp = callLogged("getUnentitledPolicies", withTokens(userContextToken, secondaryTokens),
                logErrorsAsInfo);
        List<AdminPolicyInfo> policies = new ArrayList<>();
        for (PropertyBag p : resp.getBags("policy-info")) {
            AdminPolicyInfo info = new AdminPolicyInfo(p.get("domain", null), p.get("user", null),
                    p.get("display-name", null), p.get("dn", null));
            for (PropertyBag pol : p.getBags("policy")) {
                AdminPolicyInfo.AdminPolicy policy = new AdminPolicyInfo.AdminPolicy(pol.get("state", null));
                for (Map.Entry<String, String> v : pol.toStringMap(false).entrySet()) {
                    if (!"state".equals(v.getKey())) {
                        policy.addPolicyValue(v.getKey(), v.getValue());
                    }
                }
                info.getPolicies().add(policy);
            }
            policies.add(info);
        }
        return policies;
    }

    /**
     * Assigns a machine to a user, or removes the assignment.
     */
    public static void updateOwner(Object context, String sid, Object unused, String desktopId, String machineName,
                                   boolean removeAssignment, String userContextToken, List<String> secondaryTokens,
                                   boolean logErrorsAsInfo, String vmMoid) throws AdminException {
        PropertyBag req = withTokens(userContextToken, secondaryTokens);
        req.add("sid", sid);
        req.add("desktop-id", desktopId);
        req.add("machine-name", machineName);
        req.addBool("remove", removeAssignment);
        if (vmMoid != null) {
            req.add("vm-moid", vmMoid);
        }
        callLogged("updateOwner", req, logErrorsAsInfo);
    }

    // ------------------------------------------------------------------ internals

    private static PropertyBag withTokens(String userContextToken, List<String> secondaryTokens) {
        PropertyBag req = new PropertyBag();
        if (userContextToken != null) {
            req.add("user-context", userContextToken);
        }
        if (secondaryTokens != null) {
            for (String t : secondaryTokens) {
                req.add("secondary-context", t);
            }
        }
        return req;
    }

    private static PropertyBag callLogged(String op, PropertyBag req, boolean logErrorsAsInfo) throws AdminException {
        try {
            return call(op, req);
        } catch (AdminException e) {
            if (logErrorsAsInfo) {
                log.info("Admin operation {} failed: {}", op, e.getMessage());
            } else {
                log.error("Admin operation {} failed: {}", op, e.getMessage());
            }
            throw e;
        }
    }

    private static PropertyBag call(String op, PropertyBag req) throws AdminException {
        PropertyBag resp = new PropertyBag();
        int rc = MessageHandler.SendMsg(ADMIN_QUEUE, op, req, resp);
        if (rc != 0) {
            throw new AdminException(op + ": " + resp.formatError(rc));
        }
        return resp;
    }
}
