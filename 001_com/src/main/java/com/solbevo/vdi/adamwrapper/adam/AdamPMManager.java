/*
 * Translates physical machine records to and from pae-PM directory entries under the context's VM
 * base DN, and offers filtered lookups by machine type, pool, admin folder and SID. Two converters
 * built once in the constructor of the eager singleton encode OS version and machine state as
 * numeric strings in both directions. prepare copies the common configuration's
 * server-in-desktop-mode switch into a field that deserialize then reads, so decoding depends on
 * the most recent prepare call. Each serialized PM also carries a fixed block of protocol and
 * session defaults.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.PM;
import com.solbevo.vdi.adamwrapper.objects.PM.OSVersion;
import com.solbevo.vdi.adamwrapper.objects.PM.PmState;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamPMManager extends AdamAbstractMachineManager<PM> {

	private final static String ATTR_PAEDISPLAYNAME = "pae-DisplayName";
	public final static String ATTR_IPHOSTNUMBER = "ipHostNumber";
	private final static String ATTR_MAC_ADDRESS = "pae-MACAddress";
	private final static String ATTR_SUBNET_BROADCAST_ADDRESS = "pae-ipv4SubnetBroadcastAddress";
	private final static String ATTR_STATE = "pae-VmState";
	private final static String ATTR_OS = "pae-OSVersion";
	private final static String ATTR_WINDOMAIN = "pae-WinDomain";
	private final static String ATTR_OPTIGNOREPROCESSLIST = "pae-OptIgnoreProcessList";
	private final static String ATTR_OPTMAXIMUMSESSIONS = "pae-OptMaximumSessions";
	private final static String ATTR_OPTDISCONNECTLIMITTIMEOUT = "pae-OptDisconnectLimitTimeout";
	private final static String ATTR_TUNNELEDCONNECTION = "pae-TunneledConnection";
	private final static String ATTR_OPTSUSPENDTIMEOUT = "pae-OptSuspendTimeout";
	private final static String ATTR_THINPROTO = "pae-ThinProto";
	private final static String ATTR_SSOENABLED = "pae-SSOEnabled";
	private final static String ATTR_PWDENCRYPTION = "pae-PwdEncryption";
	private final static String ATTR_SERVICES = "pae-Services";
	private final static String ATTR_CLIENTPROTVERSION = "pae-ClientProtVersion";
	private final static String ATTR_SERVERMANAGED = "pae-ServerManaged";
	private final static String ATTR_MEMBERDNOF = "pae-MemberDNOf";
	private final static String ATTR_ADMIN_FOLDER_DN = "pae-AdminFolderDN";
	private final static String ATTR_SERVER_IN_DESKTOP_MODE = "pae-ServerInDesktopMode";

	/**
	 * Numeric codes stored in the OS version attribute, handed together with OSVersion.values() to
	 * the converter built in the constructor.
	 */
	private final static String OSVERSION_UNKNOWN = "0";
	private final static String OSVERSION_XP = "1";
	private final static String OSVERSION_VISTA = "2";
	private final static String OSVERSION_SERVER2003 = "3";
	private final static String OSVERSION_SERVER2008 = "4";
	private final static String OSVERSION_WIN7 = "5";
	private final static String OSVERSION_WIN8 = "6";
	private final static String OSVERSION_SERVER2008R2 = "7";
	private final static String OSVERSION_SERVER2012 = "8";
	private final static String OSVERSION_SERVER2012R2 = "9";
	private final static String OSVERSION_WIN10 = "10";
	private final static String OSVERSION_SERVER10 = "11";
	// shares its numeric value with OSVERSION_SERVER10
	private final static String OSVERSION_SERVER2016_OR_ABOVE = "11";
	private final static String OSVERSION_WIN11 = "12";
	private final static String OSVERSION_LINUX_GENERIC = "100";

	/**
	 * Numeric codes, from 0 to 6, stored in the machine state attribute and handed to the state
	 * converter together with PmState.values().
	 */
	private final static String STATE_UNDEFINED = "0";
	private final static String STATE_VALIDATING = "1";
	private final static String STATE_AGENT_UNREACHABLE = "2";
	private final static String STATE_RDP_DISABLED = "3";
	private final static String STATE_TS_DISABLED = "4";
	private final static String STATE_ASSIGNED = "5";
	private final static String STATE_AVAILABLE = "6";

	static private AdamPMManager instance = new AdamPMManager();

	/**
	 * Assigned in the constructor, so the null initializer is overwritten before any method can
	 * use these converters.
	 */
	private StateConverter<PmState> pmStateConverter = null;
	private StateConverter<OSVersion> osVersionConverter = null;

	/**
	 * Copied from the COMMON configuration entry by prepare. While it is false, deserialize
	 * reports every PM as not in server-in-desktop mode, whatever value is stored.
	 */
	private boolean enableServerInDesktopMode = false;
	
	private AdamPMManager() {
		pmStateConverter = new StateConverter<>(PmState.values(),
				new String[] { STATE_UNDEFINED, STATE_VALIDATING, STATE_AGENT_UNREACHABLE, STATE_RDP_DISABLED,
						STATE_TS_DISABLED, STATE_ASSIGNED, STATE_AVAILABLE },
				PmState.VALIDATING);

		// Two entries carry "11", so a stored "11" alone cannot tell those two OS versions apart;
		// which constant it reads back as is decided inside StateConverter.
		osVersionConverter = new StateConverter<>(OSVersion.values(),
				new String[] { OSVERSION_UNKNOWN, OSVERSION_XP, OSVERSION_VISTA, OSVERSION_SERVER2003,
						OSVERSION_SERVER2008, OSVERSION_WIN7, OSVERSION_WIN8, OSVERSION_SERVER2008R2,
						OSVERSION_SERVER2012, OSVERSION_SERVER2012R2, OSVERSION_WIN10, OSVERSION_SERVER10,
						OSVERSION_SERVER2016_OR_ABOVE, OSVERSION_WIN11, OSVERSION_LINUX_GENERIC },
				OSVersion.UNKNOWN);
	}

	public static AdamPMManager getInstance() {
		return instance;
	}

	/**
	 * Delegates to doPrepare, so an ADAMServerException raised while loading the COMMON entry
	 * propagates to the caller.
	 */
	@Override
	protected void prepare(VDIContext ctx) throws ADAMServerException {
		doPrepare(ctx);
	}

	private void doPrepare(VDIContext ctx) throws ADAMServerException {
		// Looks up the configuration entry with id "COMMON". Its flag overwrites whatever an
		// earlier call stored in this field, which the single shared instance holds for all
		// callers.
		this.enableServerInDesktopMode = ADAMCommonConfigManager.Factory.getInstance().getById(ctx, "COMMON").isEnableServerInDesktopMode();
	}
	
    @Override
    protected PM deserialize(Attributes attrs) throws ADAMServerException {
        String id = getAttribute(attrs, "CN");
        String description = getAttribute(attrs, "Description");
        String displayName = getAttribute(attrs, ATTR_PAEDISPLAYNAME);
        String ipHostNumber = getAttribute(attrs, ATTR_IPHOSTNUMBER);
        String macAddressIPv4 = getAttribute(attrs, ATTR_MAC_ADDRESS);
        String subnetBroadcast = getAttribute(attrs, ATTR_SUBNET_BROADCAST_ADDRESS);
        String sid = getAttribute(attrs, "pae-SIDString");
        OSVersion os = getStateAttr(attrs, osVersionConverter, ATTR_OS);
        PmState state = getStateAttr(attrs, pmStateConverter, ATTR_STATE);
        String memberDNOf = getAttribute(attrs, ATTR_MEMBERDNOF);
        String adminFolderDN = getAttribute(attrs, ATTR_ADMIN_FOLDER_DN);
        boolean serverInDesktopMode = getBoolAttr(attrs, ATTR_SERVER_IN_DESKTOP_MODE);
        // The stored desktop-mode flag is honoured only when the global switch is on. For example,
        // a stored true with the switch off yields false.
        PM pm = new PM(id, description, displayName, ipHostNumber, macAddressIPv4, subnetBroadcast, os, sid, state, memberDNOf, adminFolderDN, enableServerInDesktopMode ? serverInDesktopMode : false);
        
        // Obtain GUID
        String guid = Utility.getObjectGUID(attrs);
        pm.setObjectGuid(guid);
        return pm;
    }

    @Override
    protected String getEntityId(PM pm) {
        return pm.getId();
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-PM");
    }

	public OSVersion getOsVersion(String osVersion) {
		return osVersionConverter.getState(osVersion);
	}

	public PmState getPmState(String pmState) {
		return pmStateConverter.getState(pmState);
	}

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getVMBaseDN();
    }

    /**
     * Lists the attributes requested for a PM entry. It covers every name that deserialize reads
     * and every attribute that serialize writes, plus member, objectGUID and pae-PersistentGUID.
     */
    @Override
    protected String[] getEntityAttributes() {
        return new String[]{"CN", "Description", ATTR_PAEDISPLAYNAME, ATTR_IPHOSTNUMBER,
            ATTR_MAC_ADDRESS, ATTR_SUBNET_BROADCAST_ADDRESS, ATTR_OS, "pae-SIDString",
            "member", ATTR_STATE, ATTR_WINDOMAIN, ATTR_OPTIGNOREPROCESSLIST,
            ATTR_OPTMAXIMUMSESSIONS, ATTR_OPTDISCONNECTLIMITTIMEOUT, ATTR_TUNNELEDCONNECTION,
            ATTR_OPTSUSPENDTIMEOUT, ATTR_THINPROTO, ATTR_SSOENABLED, ATTR_PWDENCRYPTION,
            ATTR_SERVICES, ATTR_CLIENTPROTVERSION, ATTR_SERVERMANAGED, ATTR_MEMBERDNOF,
            ATTR_ADMIN_FOLDER_DN, ATTR_SERVER_IN_DESKTOP_MODE, "objectGUID", "pae-PersistentGUID"};
    }

    @Override
    protected Attributes serialize(PM pm) {
        // Pool membership, the admin folder and the desktop-mode flag are left out here; folder
        // changes go through updateFolderDN and clearFolder instead.
        Attributes attributes = new BasicAttributes(true);
        // CN is read-only
        addAttribute(attributes, "Description", pm.getDescription());
        addAttribute(attributes, ATTR_PAEDISPLAYNAME, pm.getDisplayName());
        addAttribute(attributes, ATTR_IPHOSTNUMBER, pm.getIpHostNumber());
        addAttribute(attributes, ATTR_MAC_ADDRESS, pm.getMacAddressIPv4());
        addAttribute(attributes, ATTR_SUBNET_BROADCAST_ADDRESS, pm.getSubnetBroadcastAddress());

        // OS version is stored as its numeric value
        addAttribute(attributes, osVersionConverter, ATTR_OS, pm.getOs());
        addAttribute(attributes, "pae-SIDString", pm.getSid());
        // State goes through its converter the same way as the OS version, as one of the codes
        // from 0 to 6.
        addAttribute(attributes, pmStateConverter, ATTR_STATE, pm.getState());

        // fixed default values written for every PM
        addAttribute(attributes, ATTR_WINDOMAIN, "NULL");
        addAttribute(attributes, ATTR_OPTIGNOREPROCESSLIST, "0");
        addAttribute(attributes, ATTR_OPTMAXIMUMSESSIONS, "0");
        addAttribute(attributes, ATTR_OPTDISCONNECTLIMITTIMEOUT, "0");
        addAttribute(attributes, ATTR_TUNNELEDCONNECTION, "1");
        addAttribute(attributes, ATTR_OPTSUSPENDTIMEOUT, "0");
        addAttribute(attributes, ATTR_THINPROTO, "XP_RDP");
        addAttribute(attributes, ATTR_SSOENABLED, "1");
        addAttribute(attributes, ATTR_PWDENCRYPTION, "KERB5");
        addAttribute(attributes, ATTR_SERVICES, "SESSION |, HEARTBEAT |, EVENTS |, USED |");
        addAttribute(attributes, ATTR_CLIENTPROTVERSION, "1");
        addAttribute(attributes, ATTR_SERVERMANAGED, "1");

        return attributes;
    }

    /**
     * Keeps only machines for which isTSPm is true, and with checkForUse set also drops those
     * already assigned to a pool. For example, three such machines with one in a pool give three
     * results without the check and two with it.
     */
    public List<PM> getAllServerPms(VDIContext ctx, boolean checkForUse) throws ADAMServerException {
        ArrayList<PM> pms = new ArrayList<PM>();
        List<PM> pmList = getAll(ctx);
        for (int i = 0; i < pmList.size(); i++) {
            PM pm = pmList.get(i);
            if (pm.isTSPm()) {
                if (checkForUse) {
                    if (pm.isNotAssignedToPool()) {
                        pms.add(pm);
                    }
                } else {
                    pms.add(pm);
                }
            }
        }
        return pms;
    }

    /**
     * Same filter as getAllServerPms but keyed on isWSPm. Both methods load the whole PM list
     * through getAll and filter it in memory.
     */
    public List<PM> getAllDesktopPms(VDIContext ctx, boolean checkForUse) throws ADAMServerException {
        ArrayList<PM> pms = new ArrayList<PM>();
        List<PM> pmList = getAll(ctx);
        for (int i = 0; i < pmList.size(); i++) {
            PM pm = pmList.get(i);
            if (pm.isWSPm()) {
                if (checkForUse) {
                    if (pm.isNotAssignedToPool()) {
                        pms.add(pm);
                    }
                } else {
                    pms.add(pm);
                }
            }
        }
        return pms;
    }

    /**
     * Passes replace an attribute set holding only the SID value, so no other PM field is written
     * by this call.
     */
    public void updateSidString(VDIContext ctx, String pmId, String sidString) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "pae-SIDString", sidString);
        replace(ctx, pmId, attributes);
    }

    public List<PM> getByFolderDN(VDIContext ctx, String folderDN) throws ADAMServerException {
        return search(ctx, ATTR_ADMIN_FOLDER_DN, folderDN);
    }

    /**
     * Resolves the pool id to its DN first, because PMs record pool membership as a DN in the
     * MemberDNOf attribute, then matches on that DN.
     */
    public List<PM> getByPoolId(VDIContext ctx, String poolId) throws ADAMServerException {
        String poolDN = AdamPoolManager.getInstance().getDN(ctx, poolId);
        return search(ctx, ATTR_MEMBERDNOF, poolDN);
    }

    /**
     * Matches on the stored SID string attribute, the same one serialize fills from the PM's SID
     * and updateSidString replaces.
     */
    public List<PM> getPMsByUserSid(VDIContext ctx, String userSid) throws ADAMServerException {
        return search(ctx, "pae-SIDString", userSid);
    }

    public void updateFolderDN(VDIContext ctx, String pmId, String folderDN) throws ADAMServerException {
        replace(ctx, pmId, ATTR_ADMIN_FOLDER_DN, folderDN);
    }

    /**
     * Passes the folder DN as the value to remove from the admin folder attribute, unlike
     * updateFolderDN, which replaces the attribute.
     */
    public void clearFolder(VDIContext ctx, String Id, String folderDN) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_ADMIN_FOLDER_DN, folderDN);
        remove(ctx, Id, attributes);
    }
}
