package com.solbevo.vdi.policylib.vdm;

import com.solbevo.vdi.policylib.Policy;
import com.solbevo.vdi.policylib.PolicyAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The desktop policies a client is given: multimedia redirection, USB access and host card
 * acceleration. Unset values stay null until a more general policy fills them.
 */
public class VDMPolicy extends Policy {

    /**
     * Whether host card acceleration may be used; stored as its ordinal.
     */
    public enum HostCardAcceleration {
        Deny,
        Allow
    }

    private Boolean allowMMR;
    private Boolean allowUSBAccess;
    private HostCardAcceleration hostCardAcceleration;

    /**
     * The built-in defaults: everything denied.
     */
    public static VDMPolicy defaults() {
        VDMPolicy p = new VDMPolicy();
        p.allowMMR = Boolean.FALSE;
        p.allowUSBAccess = Boolean.FALSE;
        p.hostCardAcceleration = HostCardAcceleration.Deny;
        return p;
    }

    /**
     * Reads the values set on a policy entry.
     */
    public static VDMPolicy fromAttributes(Attributes attrs) throws NamingException {
        VDMPolicy p = new VDMPolicy();
        p.allowMMR = bool(attrs.get(PolicyAttribute.VDM_MMR_ALLOWED.getLdapName()));
        p.allowUSBAccess = bool(attrs.get(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getLdapName()));
        Attribute hca = attrs.get(PolicyAttribute.VDM_HOST_CARD_ACCELERATION.getLdapName());
        if (hca != null && hca.get() != null) {
            int i = Integer.parseInt(hca.get().toString().trim());
            p.hostCardAcceleration = i == 1 ? HostCardAcceleration.Allow : HostCardAcceleration.Deny;
        }
        return p;
    }

    private static Boolean bool(Attribute a) throws NamingException {
        if (a == null || a.get() == null) {
            return null;
        }
        String v = a.get().toString().trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /**
     * @return this policy with the values the more specific one sets put over it
     */
    public VDMPolicy overriddenBy(VDMPolicy specific) {
        VDMPolicy p = new VDMPolicy();
        p.allowMMR = specific.allowMMR != null ? specific.allowMMR : allowMMR;
        p.allowUSBAccess = specific.allowUSBAccess != null ? specific.allowUSBAccess : allowUSBAccess;
        p.hostCardAcceleration = specific.hostCardAcceleration != null ? specific.hostCardAcceleration : hostCardAcceleration;
        return p;
    }

    public Boolean getAllowMMR() {
        return allowMMR;
    }

    public Boolean getAllowUSBAccess() {
        return allowUSBAccess;
    }

    public HostCardAcceleration getHostCardAcceleration() {
        return hostCardAcceleration;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (allowMMR != null) {
            m.put(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName(), allowMMR);
        }
        if (allowUSBAccess != null) {
            m.put(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName(), allowUSBAccess);
        }
        if (hostCardAcceleration != null) {
            m.put(PolicyAttribute.VDM_HOST_CARD_ACCELERATION.getXmlApiName(), hostCardAcceleration.ordinal());
        }
        return m;
    }
}
