/*
 * Lists the pool kinds, each with an integer code and a fixed set of capability flags; get maps a
 * stored code back to its constant through a table built once in the static block. Codes 0 to 24
 * use the nine-argument constructor. Codes 100 and up use the five-argument one, which leaves the
 * VC, power-management, on-request and NGVC flags false. Several queries, such as isCpeProvisioned
 * and isAwsCoreProvisioned, come from the code value rather than from a flag.
 */
package com.solbevo.vdi.desktoptracker;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of pools.
 */
public enum PoolType
{
   /**
    * Arguments after the code are, in order: vcManaged, vcProvisioned, sviProvisioned, persistent,
    * pmSupported, multipleSessionsSupported, onRequest, ngvcProvisioned. For example,
    * STICKY_LC_TYPE is VC managed, VC provisioned, SVI provisioned and persistent, but
    * single-session.
    */
   FREE_TYPE(0, true, false, false, false, false, false, false, false),
   STICKY_TYPE(1, true, true, false, true, false, false, false, false),
   AUTO_TYPE(2, true, true, false, false, false, false, false, false),
   STICKY_LC_TYPE(3, true, true, true, true, false, false, false, false),
   AUTO_LC_TYPE(4, true, true, true, false, false, false, false, false),
   STICKY_FREE_TYPE(5, true, false, false, true, false, false, false, false),
   STICKY_FREE_UNMANAGED_TYPE(6, false, false, false, true, true, false, false, false),
   FREE_UNMANAGED_TYPE(7, false, false, false, false, true, false, false, false),
   FREE_UNMANAGED_WTS_TYPE(8, false, false, false, false, true, true, false, false),
   SINGLE_FREE_TYPE(9, true, false, false, false, false, false, false, false),
   SINGLE_FREE_UNMANAGED_TYPE(10, false, false, false, false, true, false, false, false),
   @Deprecated
   TRANSFER_SERVER_TYPE(11, true, false, false, false, false, false, false, false),
   ONREQUEST_STICKY_TYPE(12, true, true, false, true, false, false, true, false),
   ONREQUEST_AUTO_TYPE(13, true, true, false, false, false, false, true, false),
   ONREQUEST_STICKY_LC_TYPE(14, true, true, true, true, false, false, true, false),
   ONREQUEST_AUTO_LC_TYPE(15, true, true, true, false, false, false, true, false),
   AUTO_WTS_LC_TYPE(16, true, true, true, false, false, true, false, false),
   STICKY_INSTANT_LC_TYPE(17, true, true, false, true, false, false, false, true),
   AUTO_INSTANT_LC_TYPE(18, true, true, false, false, false, false, false, true),
   AUTO_INSTANT_WTS_LC_TYPE(19, true, true, false, false, false, true, false, true),
   ONREQUEST_STICKY_INSTANT_LC_TYPE(20, true, true, false, true, false, false, true, true),
   ONREQUEST_AUTO_INSTANT_LC_TYPE(21, true, true, false, false, false, false, true, true),
   AUTO_AWS_CORE_WORKSPACE_TYPE(22, false, false, false, false, false, false, false, false),
   STICKY_AWS_CORE_WORKSPACE_TYPE(23, false, false, false, true, false, false, false, false),
   AUTO_AWS_CORE_WORKSPACE_WTS_TYPE(24, false, false, false, false, false, true, false, false),
   /**
    * Arguments after the code are sviProvisioned, dedicated, persistent and
    * multipleSessionsSupported. Dedicated and persistent are separate here, so
    * FULL_CLONE_PROVISIONED_FLOATING_PERSISTENCE is persistent yet not dedicated. Codes 125 and
    * 126 turn on multiple sessions, so isFarm is true for them.
    */
   FULL_CLONE_PROVISIONED_DEDICATED_PERSISTENCE(100,false,true,true, false),
   FULL_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE(101,false,true,false, false),
   FULL_CLONE_PROVISIONED_FLOATING_PERSISTENCE(102,false,false,true, false), // PERSISTENT
   FULL_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE(103,false,false,false, false),
   LINKED_CLONE_PROVISIONED_DEDICATED_PERSISTENCE(104,true,true,true, false),
   LINKED_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE(105,true,true,false, false),
   LINKED_CLONE_PROVISIONED_FLOATING_PERSISTENCE(106,true,false,true, false), // PERSISTENT
   LINKED_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE(107,true,false,false, false),
   LINKED_CLONE_FARM_PROVISIONED(125,true,false,false, true),
   FULL_CLONE_FARM_PROVISIONED(126,false,false,false, true)
    ;

   private int code;
   private boolean vcManaged;
   private boolean vcProvisioned;
   private boolean sviProvisioned;
   private boolean persistent;
   private boolean pmSupported;
   private boolean multipleSessionsSupported;
   private boolean onRequest;
   private boolean ngvcProvisioned;
   /**
    * Set only by the five-argument constructor or setDedicated; isDedicated() reads it only for
    * codes 100 and up.
    */
   private boolean isDedicated;
   
   private PoolType(int code,
                    boolean vcManaged,
                    boolean vcProvisioned,
                    boolean sviProvisioned,
                    boolean persistent,
                    boolean pmSupported,
                    boolean multipleSessionsSupported,
                    boolean onRequest,
                    boolean ngvcProvisioned)
    {
        this.code = code;
        this.vcManaged = vcManaged;
        this.vcProvisioned = vcProvisioned;
        this.sviProvisioned = sviProvisioned;
        this.persistent = persistent;
        this.pmSupported = pmSupported;
        this.multipleSessionsSupported = multipleSessionsSupported;
        this.onRequest = onRequest;
        this.ngvcProvisioned = ngvcProvisioned;
    }

    /**
     * Leaves vcManaged, vcProvisioned, pmSupported, onRequest and ngvcProvisioned at their default
     * of false.
     */
    private PoolType(int code,
                     boolean sviProvisioned,
                     boolean dedicated,
                     boolean persistent,
                     boolean multipleSessionsSupported)
    {
        this.code = code;
        this.sviProvisioned = sviProvisioned;
        this.persistent = persistent;
        this.isDedicated = dedicated;
        this.multipleSessionsSupported = multipleSessionsSupported;
    }
    
    public int getCode()
    {
        return code;
    }
    
    public boolean isVcManaged()
    {
        return vcManaged;
    }
    
    public boolean isVcProvisioned()
    {
        return vcProvisioned;
    }
    
    public boolean isSviProvisioned()
    {
        return sviProvisioned;
    }

    public boolean isNgvcProvisioned()
    {
        return ngvcProvisioned;
    }

    
    public boolean isPersistent()
    {
        return persistent;
    }
    
    public boolean isPmSupported()
    {
        return pmSupported;
    }

    public boolean areMultipleSessionsSupported()
    {
        return multipleSessionsSupported;
    }

    public boolean isOnRequest()
    {
        return onRequest;
    }

    /**
     * For codes 100 and up this returns the stored dedicated flag. For lower codes it falls back
     * to persistent, so STICKY_TYPE counts as dedicated and AUTO_TYPE does not.
     */
    public boolean isDedicated() {
        return isCpeProvisioned()?isDedicated:isPersistent();
    }

    /**
     * The enum constant is one shared instance, so a change here shows to every caller of that
     * type. It only shows through isDedicated() for codes 100 and up.
     */
    public void setDedicated(boolean isDedicated) {
        this.isDedicated = isDedicated;
    }

    /**
     * Covers codes 22, 23 and 24. Only code 23, the sticky one, also counts as dedicated AWS core.
     */
    public boolean isAwsCoreProvisioned()
    {
       return code==AUTO_AWS_CORE_WORKSPACE_TYPE.getCode() ||
              code==STICKY_AWS_CORE_WORKSPACE_TYPE.getCode() ||
              code==AUTO_AWS_CORE_WORKSPACE_WTS_TYPE.getCode();
    }

    public boolean isDedicatedAwsCoreProvisioned()
    {
       return code==STICKY_AWS_CORE_WORKSPACE_TYPE.getCode();
    }

    /**
     * This rests on the five-argument constants being the only ones at 100 or above; any new
     * constant placed there would count as well. Codes 22 to 99 do not count.
     */
    public boolean isCpeProvisioned()
    {
        return code>=100;
    }

    public boolean isCpeRDSProvisioned()
    {
        // True only for codes 125 and 126, the two farm constants.
        return code>=125;
    }

    /**
     * Checks identity against the four full-clone desktop constants and the full-clone farm
     * constant.
     */
    public boolean isCpeFullCloneDisk()
    {
        return isCpeProvisioned() &&
                (this==FULL_CLONE_PROVISIONED_DEDICATED_PERSISTENCE||
                this==FULL_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE||
                this==FULL_CLONE_PROVISIONED_FLOATING_PERSISTENCE||
                this==FULL_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE||this==FULL_CLONE_FARM_PROVISIONED);
    }

    public boolean isCpeLinkedCloneDisk()
    {
        return isCpeProvisioned() &&
                (this==LINKED_CLONE_PROVISIONED_DEDICATED_PERSISTENCE||
                this==LINKED_CLONE_PROVISIONED_DEDICATED_NON_PERSISTENCE||
                this==LINKED_CLONE_PROVISIONED_FLOATING_PERSISTENCE||
                this==LINKED_CLONE_PROVISIONED_FLOATING_NON_PERSISTENCE||this==LINKED_CLONE_FARM_PROVISIONED);
    }

    /**
     * True for the instant-clone types with codes 17 to 21 and for every type with code 100 or
     * above.
     */
    public boolean isNgvcOrCpeProvisioned()
    {
        return isNgvcProvisioned()|| isCpeProvisioned();
    }


    /**
     * Filled once from every constant. get returns null for a code that no constant has, for
     * example get(50).
     */
    private static final Map<Integer, PoolType> lookup;
    static
    {
        lookup = new HashMap<Integer, PoolType>();
        for (PoolType p : EnumSet.allOf(PoolType.class))
         lookup.put(p.getCode(), p);
    }
    
    public static PoolType get(int code)
    {
        return lookup.get(code);
    }

    /**
     * Gives the same value as areMultipleSessionsSupported. It is true for codes 8, 16, 19, 24,
     * 125 and 126.
     */
    public boolean isFarm() {
         return multipleSessionsSupported;
    }
}
