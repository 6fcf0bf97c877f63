package com.solbevo.vdi.broker;

import lombok.SneakyThrows;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.vipa.messages.GetUserInfoVipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaRequest.Setting;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaReply;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvero.pae.profile.model.PAEContext;

/**
 * The desktops handler of a broker in linked mode (Cloud Pod Architecture). Besides the local
 * work of DesktopsHandler it serves the requests other pods send for a user: launches brokered
 * for another pod (with the user's identity, gateway and authentication taken from the launch
 * context), and the user's settings, sessions and desktops of a global entitlement that this pod
 * holds locally.
 */
public class LinkedModeDesktopsHandler extends DesktopsHandler {

    private static final Logger log = Logger.getLogger(LinkedModeDesktopsHandler.class);

    private final LinkedModeLaunchContext launchContext;
    private String brokeringEndpointId;
    private boolean lmvBrokeringSession;
    private CertSsoAuthSource certSsoAuthenticatorSource;
    private Boolean passwordAvailable;

    public LinkedModeDesktopsHandler(HttpServletRequest request) {
        this(request, null);
    }

    public LinkedModeDesktopsHandler(HttpServletRequest request, LinkedModeLaunchContext launchContext) {
        super(request);
        this.launchContext = launchContext;
    }

    public LinkedModeLaunchContext getLaunchContext() {
        return launchContext;
    }

    public String getBrokeringEndpointId() {
        return brokeringEndpointId;
    }

    public void setBrokeringEndpointId(String brokeringEndpointId) {
        this.brokeringEndpointId = brokeringEndpointId;
    }

    @Override
    public boolean isLMVBrokeringSession() {
        return lmvBrokeringSession;
    }

    public void setLMVBrokeringSession(boolean lmvBrokeringSession) {
        this.lmvBrokeringSession = lmvBrokeringSession;
    }

    /**
     * The source the originating pod recorded, else the local user context's.
     */
    @Override
    public CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return certSsoAuthenticatorSource != null ? certSsoAuthenticatorSource : super.getCertSsoAuthenticatorSource();
    }

    public void setCertSsoAuthenticatorSource(CertSsoAuthSource certSsoAuthenticatorSource) {
        this.certSsoAuthenticatorSource = certSsoAuthenticatorSource;
    }

    @Override
    public boolean isPasswordAvailable() {
        return passwordAvailable != null ? passwordAvailable : super.isPasswordAvailable();
    }

    public void setPasswordAvailable(boolean passwordAvailable) {
        this.passwordAvailable = passwordAvailable;
    }

    /**
     * Takes over the gateways the user came through at the originating pod.
     */
    public void setGatewayInfoFromLaunchContext(LinkedModeLaunchContext lc) {
        PAEContext ctx = brokerContext.getPaeContext();
        if (ctx == null || lc == null) {
            return;
        }
        ctx.setGatewayInfo(lc.getGatewayHost(), ctx.getRequestPath(), lc.getGateways());
        if (lc.getGatewayLocation() != null) {
            ctx.setGatewayZone(lc.getGatewayLocation());
        }
    }

    /**
     * Takes over how the user authenticated at the originating pod.
     */
    public void setAuthInfoFromLaunchContext(LinkedModeLaunchContext lc) {
        PAEContext ctx = brokerContext.getPaeContext();
        if (ctx == null || lc == null) {
            return;
        }
        if (lc.getAuthTypes() != null) {
            ctx.setAuthTypes(new HashSet<>(lc.getAuthTypes()));
        }
        ctx.setCertAuthenticated(lc.getCertAuthenticated());
        ctx.setUnauthenticatedAccess(lc.isUnauthenticatedAccess());
        if (lc.getLoginUpn() != null) {
            ctx.setLoginUpn(lc.getLoginUpn());
        }
        if (lc.getResolvedUpn() != null) {
            ctx.setResolvedUpn(lc.getResolvedUpn());
        }
        if (lc.getEntraLoginId() != null) {
            ctx.setEntraLoginId(lc.getEntraLoginId());
        }
        if (lc.getEntraUserOid() != null) {
            ctx.setEntraUserOid(lc.getEntraUserOid());
        }
        if (lc.getSmartCardReader() != null) {
            ctx.setSmartCardReader(lc.getSmartCardReader());
        }
        if (lc.getHybridLogonModeString() != null) {
            ctx.setHybridLogonModeFromString(lc.getHybridLogonModeString());
        }
    }

    /**
     * @return the user's global preferences held by this pod
     */
    public List getLocalUserGlobalPreferences() {
        return getUserGlobalPreferences();
    }

    /**
     * @return the user's settings of the first local desktop of the entitlement, or null
     */
    public List getIntersectionSettings(GlobalEntitlement entitlement) {
        for (Map desktop : localDesktopsOf(entitlement, false)) {
            List nvps = (List) desktop.get("nvps");
            if (nvps != null) {
                return nvps;
            }
        }
        return null;
    }

    /**
     * @return the user's compressed settings of the first local desktop of the entitlement, or
     *         null
     */
    public String getIntersectionBlob(GlobalEntitlement entitlement) {
        for (Map desktop : localDesktopsOf(entitlement, true)) {
            String blob = (String) desktop.get("userSettingsBlob");
            if (blob != null) {
                return blob;
            }
        }
        return null;
    }

    /**
     * Stores the user's settings: for each local desktop of the entitlement, or as global
     * preferences without one. Only this pod is written; the caller asks the other pods of the
     * scope.
     */
    public void setUserSettingsForScope(GlobalEntitlement entitlement, List nvps, String blob, GlobalEntitlement.Scope scope,
            VipaReply reply) {
        if (entitlement == null) {
            if (nvps != null) {
                setUserGlobalPreferences(nvps);
            }
            if (blob != null) {
                setUserGlobalBlobPreferences(blob);
            }
            crumb(reply, "Stored global preferences");
            return;
        }
        int stored = 0;
        for (Map desktop : localDesktopsOf(entitlement, false)) {
            String appDn = (String) desktop.get("appDN");
            if (appDn == null) {
                continue;
            }
            if (nvps != null) {
                saveDesktopApplication(appDn, nvps, null);
            }
            if (blob != null) {
                // With the settings just stored (or the stored ones) kept, the save writes the blob alone.
                saveDesktopApplication(appDn, nvps != null ? nvps : (List) desktop.get("nvps"), blob);
            }
            stored++;
        }
        crumb(reply, "Stored preferences for " + stored + " local desktop(s) of entitlement " + entitlement.getFriendlyName()
                + " (scope " + scope + ")");
    }

    /**
     * Collects what this pod holds for the user: the settings of the entitlement's local
     * desktops (or of all its desktops), the global preferences and the desktops assigned to the
     * user.
     */
    public void collectUserInfoByScope(GlobalEntitlement entitlement, boolean includePendingResets,
            boolean includePendingDeletes, GlobalEntitlement.Scope scope, GetUserInfoVipaReply reply) {
        List<Map> desktops = entitlement != null ? localDesktopsOf(entitlement, true) : getDesktopMaps(true);
        String key = entitlement != null ? entitlement.getId() : "local";
        List<Setting> settings = new ArrayList<>();
        for (Map desktop : desktops) {
            List nvps = (List) desktop.get("nvps");
            if (nvps != null) {
                settings.addAll(toSettings(nvps));
            }
            String blob = (String) desktop.get("userSettingsBlob");
            if (blob != null) {
                reply.addUserSettingsBlob(key, blob);
            }
        }
        if (!settings.isEmpty()) {
            reply.addUserSettings(key, settings);
        }
        List global = getUserGlobalPreferences();
        if (global != null) {
            reply.setGlobalSettings(toSettings(global));
        }
        crumb(reply, "Collected user info of " + desktops.size() + " local desktop(s) (scope " + scope
                + ", pending resets " + includePendingResets + ", pending deletes " + includePendingDeletes + ")");
    }

    /**
     * Runs a desktop operation (restart, reset) on the user's local desktop of the entitlement.
     *
     * @throws IllegalStateException when this pod has no such desktop for the user
     */
    @SneakyThrows
    public void performOperationOnLocalDesktop(GlobalEntitlement entitlement, DesktopOperationType operation) {
        for (Map desktop : localDesktopsOf(entitlement, false)) {
            String appDn = (String) desktop.get("appDN");
            if (appDn != null) {
                performDesktopOperation(appDn, operation);
                return;
            }
        }
        throw new IllegalStateException("No local desktop of entitlement " + entitlement.getFriendlyName());
    }

    /**
     * @return the shadow sessions the user may join on this pod
     */
    public List getLocalShadowSessionsForUser() {
        List sessions = Utils.getShadowSessionsForUser(request, getUserSID());
        return sessions != null ? sessions : Collections.emptyList();
    }

    private List<Map> getDesktopMaps(boolean withBlob) {
        List list = getDesktops(false, withBlob);
        List<Map> maps = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                maps.add((Map) o);
            }
        }
        return maps;
    }

    /**
     * @return the user's desktops whose pool is one of the entitlement's local desktops
     */
    private List<Map> localDesktopsOf(GlobalEntitlement entitlement, boolean withBlob) {
        List<Map> result = new ArrayList<>();
        if (entitlement == null || entitlement.getLocalDesktops() == null) {
            return result;
        }
        Set<String> pools = new HashSet<>();
        for (String dn : entitlement.getLocalDesktops()) {
            pools.add(Util.normaliseDN(dn));
        }
        for (Map desktop : getDesktopMaps(withBlob)) {
            String pool = (String) desktop.get("serverGroup");
            if (pool != null && pools.contains(Util.normaliseDN(pool))) {
                result.add(desktop);
            }
        }
        return result;
    }

    private static List<Setting> toSettings(List nvps) {
        List<Setting> settings = new ArrayList<>();
        for (Object o : nvps) {
            if (o instanceof NameValuePair) {
                NameValuePair p = (NameValuePair) o;
                settings.add(new Setting(p.getName(), p.getValue()));
            }
        }
        return settings;
    }

    private static void crumb(VipaReply reply, String text) {
        if (reply != null && reply.getCrumbs().isEnabled()) {
            reply.getCrumbs().add(text);
        }
        log.debug("LMV: {}", text);
    }

    /**
     * Orders desktop maps by their "serverGroupHash" text. Entries with no hash sort first, and two
     * missing hashes compare equal.
     */
    public static class FarmIdComparator implements Comparator {
       @Override
       public int compare(Object desktop1, Object desktop2) {
          String farmId1 = (String) ((Map) desktop1).get("serverGroupHash");
          String farmId2 = (String) ((Map) desktop2).get("serverGroupHash");
          if (farmId1 == null && farmId2 == null) {
             return 0;
          } else if (farmId1 == null) {
             return -1;
          } else if (farmId2 == null) {
             return 1;
          } else {
             return farmId1.compareTo(farmId2);
          }
       }
    }

    public static final class MultipleSessionId {
       public final String desktopId;
       public final String podId;
       public final String sessionId;

       public MultipleSessionId(String desktopId, String podId, String sessionId) {
          this.desktopId = desktopId;
          this.podId = podId;
          this.sessionId = sessionId;
       }

       /**
        * Parses "desktopId=D:podId=P:S". For "desktopId=d1:podId=p2:a:b" this gives d1, p2 and "a:b",
        * because the split limit of 2 keeps later colons in the session id. Any other input is taken
        * whole as the session id.
        */
       public MultipleSessionId(String compositeSessionId) {
          if (compositeSessionId.startsWith("desktopId=") && compositeSessionId.indexOf(":podId=") != -1) {
             this.desktopId = compositeSessionId.substring("desktopId=".length(), compositeSessionId.indexOf(":podId="));
             String podAndSession = compositeSessionId.substring(compositeSessionId.indexOf(":podId=") + ":podId=".length());
             String[] podAndSessionSplit = podAndSession.split(":", 2);
             this.podId = podAndSessionSplit[0];
             this.sessionId = podAndSessionSplit[1];
          } else {
             this.desktopId = null;
             this.podId = null;
             this.sessionId = compositeSessionId;
          }
       }

       /**
        * Rebuilds the same composite form the parsing constructor reads, so parsed values round-trip.
        */
       public final String toString() {
          if (this.desktopId != null && this.podId != null) {
             return "desktopId=" + this.desktopId + ":podId=" + this.podId + ":" + this.sessionId;
          } else {
             return this.sessionId;
          }
       }
    }
}
