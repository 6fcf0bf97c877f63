/*
 * Maps a User-Agent header to a known client kind and its version, then answers which cross-origin
 * and content-security-policy features that client supports and which CSP header name to send.
 * UserAgent.fromHeader picks the first enum entry whose marker occurs in the header. UserAgentInfo
 * then parses the version that follows the marker, and each supports method compares that version
 * with a threshold stored on the entry. getUserAgentInfo is the entry point and can skip parsing
 * by fixing the version at 0.
 */
package com.solbevo.vdi.servercommon.commonobjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentSupport {

    /**
     * Each entry holds the marker searched for in the header and five minimum versions: CORS, the
     * experimental CSP header, and CSP levels 1 to 3. A value of -1 means the feature is never
     * supported; 0 means any version supports it.
     */
    public enum UserAgent {
        // Not sure that AdobeAIR does/doesnt support CORS or CSP?
        AIR ("AdobeAIR/", -1, -1, -1, -1, -1),
        /**
         * Declaration order matters because fromHeader returns the first match, so a header
         * containing both "OPR/" and "Chrome/" maps to OPERAX, and one containing "Chrome/" and
         * "Safari/" maps to CHROME.
         */
        EDGE ("Edge/", 12, 12, 14, 15, 79),
        OPERAX("OPR/", (float)12.1, -1, 15, 27, 62),
        CHROME ("Chrome/", 4, 14, 25, 40, 75),
        CURL ("libcurl/", -1, -1, -1, -1, -1),
        FIREFOX ("Firefox/", (float)3.5, 4, 23, 45, 108),
        HTTPCLIENT ("-HttpClient/", -1, -1, -1, -1, -1),
        JAVA ("Java", -1, -1, -1, -1, -1),
        SAFARI ("Safari/", 4, (float)5.1, 7, (float)9.3, (float)15.4),
        OPERA ("Opera/", -1, -1, -1, -1, -1),
        ANDROID ("Android ", (float)2.1, -1, (float)4.4, 56, 75),
        IEX ("rv:", 11, 11, -1, -1, -1),
        IENT ("Windows NT ", (float)6.1, (float)6.1, -1, -1, -1),
        IE ("MSIE ", 10, 10, -1, -1, -1),
        LEGACY_CLIENT ("VMware-client", 0, -1, 0, 0, 0),
        /* The "Solbevo-client" string is sent in client init (as part of the user-agent string)
         * by remote desktop clients
         */
        SOLBEVO_CLIENT ("Solbevo-client", 0, -1, 0, 0, 0),
        /**
         * The marker is a single space, so this entry claims any header with a space that no
         * earlier entry matched.
         */
        GENERIC (" ", 0, -1, 0, 0,0);
	
	final String id;
	
        public final float versionCORS;
        public final float versionXCSP;
        public final float versionCSP1;
        public final float versionCSP2;
        public final float versionCSP3;
        
        UserAgent(final String id, float versionCORS, float versionXCSP, float versionCSP1, float versionCSP2, float versionCSP3) {
            this.id = id;
            this.versionCORS = versionCORS;
            this.versionXCSP = versionXCSP;
            this.versionCSP1 = versionCSP1;
            this.versionCSP2 = versionCSP2;
            this.versionCSP3 = versionCSP3;
        }
        
        /**
         * Uses a plain substring test in values() order and falls back to GENERIC; a null header
         * throws NullPointerException.
         */
        public static UserAgent fromHeader(String header) {
            for (UserAgent ua : UserAgent.values()) {
                if (header.contains(ua.id)) {
                    return ua;
                }
            }
            return UserAgent.GENERIC;
        }

        /**
         *
         * @param configName - user agent name as specified in the configuration
         * @return true if this name is valid, false otherwise
         */
        public static boolean isValidUserAgent(String configName){
            for(UserAgent ua: UserAgent.values()) {
                if(configName.equalsIgnoreCase(ua.name())){
                    return true;
                }
            }
            return false;
        }

    }
    
    public static class UserAgentInfo {
       public final UserAgentSupport.UserAgent agent;
       
        // Note this is a user-agent string, not related to any auth headers that use WWW-Authenticate
        static final String MATCH_VERSION = "Version/";
        
        // Application user agents report versions in x.y format
        static final Pattern PATTERN_FLOAT = Pattern.compile("\\A\\d+?\\.\\d+?");
        
        // The Edge user agent only reports the Major version so we need a different pattern for that
        static final Pattern PATTERN_INTEGER = Pattern.compile("\\A\\d+?");
       
        public static final float NOT_SUPPORTED_VERSION = -1;
        public static final String HDR_CSP = "Content-Security-Policy";
        private static final String HDR_CSP_RO = "-Report-Only";
        private static final String HDR_X_WEBKIT_CSP = "X-Webkit-CSP";
        private static final String HDR_X_CSP = "X-Content-Security-Policy";
        public float version;
        
        
        private UserAgentInfo(String userAgent, float version) {
            this.version = version;
            agent = UserAgent.fromHeader(userAgent);
        }
        
        /**
         * Parses the number right after the marker, so "Firefox/108.0" gives FIREFOX 108.0. OPERA
         * and SAFARI read after "Version/" instead, so "Version/15.4 Safari/605" gives SAFARI
         * 15.4.
         */
        private UserAgentInfo(String userAgent) {
            this.agent = UserAgent.fromHeader(userAgent);
            
            String match = agent == UserAgent.OPERA || agent == UserAgent.SAFARI ? MATCH_VERSION : agent.id;
            
            int start = userAgent.indexOf(match) + match.length();
            
            // PATTERN_FLOAT needs a dot, so a marker followed by a bare integer leaves version at
            // 0.
            Pattern regEx = agent == UserAgent.EDGE ? PATTERN_INTEGER : PATTERN_FLOAT;
            
            // Any failure, such as a start index past the end of the string, also leaves version
            // at 0.
            try {
                Matcher matcher = regEx.matcher(userAgent.substring(start));
                version = 0;
                if (matcher.find()) {
                    version = Float.parseFloat(matcher.group(0));
                }
            } catch (Exception e) {
                version = 0;
            }
        }
        
        /**
         * Prefers the standard header once CSP1 is reached, then the prefixed one. For example,
         * FIREFOX 23+ gives Content-Security-Policy, FIREFOX 4 to 22 gives
         * X-Content-Security-Policy, FIREFOX 3.5 gives null, and SAFARI 5.1 in report-only mode
         * gives X-Webkit-CSP-Report-Only.
         */
        public String getCspHeaderKey(boolean isReportOnly) {
            String hdr;
            if (supportsCSP1()) {
                hdr = HDR_CSP;
            } else if (supportsExperimentalHeader()) {
                if (agent == UserAgent.CHROME || agent == UserAgent.SAFARI) {
                    hdr = HDR_X_WEBKIT_CSP;
                } else {
                    hdr = HDR_X_CSP;
                }
            } else {
                return null;
            }
            
            return isReportOnly ? hdr + HDR_CSP_RO : hdr;
        }
        
        /**
         * The inequality check is what rejects -1 entries, since any version of 0 or more already
         * passes the comparison.
         */
        public boolean supportsCORS() {
            // Note that NOT_SUPPORTED_VERSION = -1
            return version >= agent.versionCORS && agent.versionCORS != NOT_SUPPORTED_VERSION;
        }
        
        public boolean supportsCSP1() {
            return version >= agent.versionCSP1 && agent.versionCSP1 != NOT_SUPPORTED_VERSION;
        }
        
        public boolean supportsCSP2() {
            return version >= agent.versionCSP2 && agent.versionCSP2 != NOT_SUPPORTED_VERSION;
        }
        
        public boolean supportsCSP3() {
            return version >= agent.versionCSP3 && agent.versionCSP3 != NOT_SUPPORTED_VERSION;
        }
        
        public boolean supportsExperimentalHeader() {
            return version >= agent.versionXCSP && agent.versionXCSP != NOT_SUPPORTED_VERSION;
        }
        
        public boolean isInternetExplorerClient() {
            return agent == UserAgent.IE || agent == UserAgent.IEX || agent == UserAgent.IENT;
        }
        
        /**
         * True for every recognised entry except the two thick clients, including non-browser ones
         * such as CURL and JAVA.
         */
        public boolean isWebClient() {
            return agent != UserAgent.GENERIC && !isThickClient();
        }

        public boolean isThickClient() {
            return agent == UserAgent.LEGACY_CLIENT || agent == UserAgent.SOLBEVO_CLIENT;
        }
    }
    
    /**
     * A null flag counts as false, so the version is parsed. With suppression the version is 0 and
     * only thresholds of 0 pass, so CHROME reports no CSP1 support.
     */
    public static UserAgentInfo getUserAgentInfo(String userAgent, Boolean isSupressVersion) {
        return Boolean.TRUE.equals(isSupressVersion) ? new UserAgentInfo(userAgent, 0) : new UserAgentInfo(userAgent);
        
    }

}
