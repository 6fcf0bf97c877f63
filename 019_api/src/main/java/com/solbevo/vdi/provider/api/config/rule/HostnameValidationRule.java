package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

import java.util.regex.Pattern;

/**
 * Accepts a host name (RFC 1123: dot-separated labels of letters, digits and inner hyphens, each
 * 1..63 characters, 253 in all), an IPv4 address or an IPv6 address. Ports, schemes and paths are
 * rejected; blank, null and non-String values fail.
 */
public class HostnameValidationRule implements ValidationRule {

    private static final Pattern HOSTNAME_PATTERN = Pattern.compile(
            "^(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)"
                    + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?$");

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9A-Fa-f:.]+$");

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String host = ((String) value).trim();
        if (host.isEmpty()) {
            return false;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            return isIpv6(host.substring(1, host.length() - 1));
        }
        if (host.indexOf(':') >= 0) {
            return isIpv6(host);
        }
        // All-numeric dotted names are taken as IPv4 and must be valid addresses.
        if (host.matches("^[0-9.]+$")) {
            return IPV4_PATTERN.matcher(host).matches();
        }
        return HOSTNAME_PATTERN.matcher(host).matches();
    }

    private static boolean isIpv6(String host) {
        if (!IPV6_CHARS.matcher(host).matches()) {
            return false;
        }
        try {
            return java.net.InetAddress.getByName(host) instanceof java.net.Inet6Address;
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }

    @Override
    public String getErrorMessage() {
        return "Value is not a valid hostname or IP address.";
    }

    @Override
    public String getRuleType() {
        return "hostname";
    }
}
