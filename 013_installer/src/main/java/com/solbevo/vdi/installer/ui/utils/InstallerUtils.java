/*
 * Reads configuration dictionaries for a servlet front end and turns them into flags, version
 * data, JSON and installer download links. Dictionaries come from getCurrentDict, which keeps them
 * per HTTP session in a map keyed by name and drops that whole map once the global generation
 * counter moves on. getPortalResourceDict builds its dictionary name from an application-data
 * location found by reflection. getWebClientInfo combines most of the other methods into one JSON
 * string. The client OS is taken from the User-Agent header and picks the installer link through a
 * chain of fallbacks, one of them a properties file cached in the session under "os.links".
 */
package com.solbevo.vdi.installer.ui.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * All members are static and the class holds no mutable static fields, so state shared between
 * calls lives only in HttpSession attributes reached through the request.
 */
public class InstallerUtils {
    /**
     * Session attribute name under which getMapAttribute stores the per-session map of
     * dictionaries, keyed by dictionary name or "default".
     */
    public static final String PORTAL_DICT_CACHE_ATTR = "installer.portal.dict.cache";
    static final Logger log = Logger.getLogger(InstallerUtils.class);
    /**
     * Final fallback in getInstallerLink, and the replacement that replaceOldInstallerLinkIfNeeded
     * returns for an exact match of OLD_INSTALLER_LINK.
     */
    public static final String DEFAULT_INSTALLER_LINK = "https://customerconnect.solbevo.com/downloads/info/slug/desktop_end_user_computing/solbevo_horizon_clients/8";
    public static final String OLD_INSTALLER_LINK = "https://customerconnect.solbevo.com/downloads/info/slug/desktop_end_user_computing/vmware_horizon_clients/horizon_8";
    /**
     * Stripped from dictionary keys by getFeatureState, so a key "feature.abc" is reported under
     * the name "abc".
     */
    private static final String FEATURE_PREFIX = "feature.";

    /**
     * Client OS enumerations
     */
    public static enum OS {
        /**
         * getClientOS returns UNKNOWN when the User-Agent header is missing or empty, or when no
         * token rule matches.
         */
        WIN32, WIN64, WINMOBILE, LINUX64, LINUX32, ANDROID, IOS, CHROMEOS, MAC, UNKNOWN;
        @Override
        public String toString() {
            // The lower-case name builds dictionary keys such as "link.win64" in getInstallerLink
            // and the "os" JSON value. Locale.ROOT keeps the result the same whatever the server's
            // default locale is.
            return name().toLowerCase(Locale.ROOT);
        }
    };

    /**
     * isURILaunch compares lower-cased parameter names with these entries using equals, so every
     * entry must stay lower case or it can never match.
     */
    protected static final String URI_LAUNCH_PARAMS[] = {
        "samlart",
        "username",
        "tokenusername",
        "domainname",
        "desktopid",
        "desktopname",
        "desktopprotocol",
        "action",
        "applicationid",
        "applicationname",
        "unauthenticatedaccessenabled",
        "unauthenticatedaccessaccount",
        "spid",
        "relayinfo",
        "user"
    };

    public static final String PORTAL_CONTEXT_CLASSIC = "portal-classic";
    /**
     * _getAbsolutePath uses this name to build the "/portal" fallback context when none is given.
     */
    public static final String PORTAL_CONTEXT_NAME = "portal";

    /**
     * Loads the admin utility class by name, calls its no-argument getAppdataLocation with a null
     * receiver and appends portalPath to the result. Every failure, including checked reflection
     * errors and anything thrown from the called method, is only logged. The finally block then
     * turns a null result into "", so callers get "" instead of null, and isConnectionServer
     * depends on that. Example: a location "X" with portalPath "/portal" gives "X/portal".
     */
    public static String _determinePortalResourceLocation(String portalPath) {
        String portalResourceLocation = null;
        if (portalResourceLocation == null) {
            try {
                Class clazz;
                clazz = Class.forName("com.solbevo.vdi.common.admin.AdminUtils");
                Method method = clazz.getDeclaredMethod("getAppdataLocation");
                // A null receiver works only for a static method. Otherwise invoke throws, the
                // catch blocks log the error and the result ends up "".
                Object result = method.invoke(null);
                portalResourceLocation = (String) result + portalPath;
            } catch (ClassNotFoundException e) {
                log.warn(e.getMessage());
            } catch (NoSuchMethodException e) {
                log.warn(e.getMessage());
            } catch (SecurityException e) {
                log.warn(e.getMessage());
            } catch (IllegalAccessException e) {
                log.warn(e.getMessage());
            } catch (IllegalArgumentException e) {
                log.warn(e.getMessage());
            } catch (InvocationTargetException e) {
                log.warn(e.getMessage());
            } catch (Exception e) {
                log.error("Could not read application data location from Windows: " + e.getMessage());
            } finally {
                // Runs after every catch path, so the method never returns null.
                if (portalResourceLocation == null) {
                    portalResourceLocation = "";
                }
            }
        }
        return portalResourceLocation;
    }

    public static String determinePortalResourceLocation() {
        return _determinePortalResourceLocation("/portal");
    }

    /**
     * With location "X" the dictionary name becomes "X/portal/portal-links-web-client". If the
     * location could not be found, it becomes "/portal/portal-links-web-client". That full string
     * is also the cache key in getCurrentDict.
     */
    public static Dict getPortalResourceDict(HttpServletRequest request) {
        String portalResourceLocation = determinePortalResourceLocation();
        String linkDict = portalResourceLocation + "/portal-links-web-client";
        if (log.isDebugEnabled()) {
            log.debug("Portal customization file is " + linkDict);
        }
        return getCurrentDict(request, linkDict);
    }

    /**
     * Joins the two strings with no separator, so path is expected to start with "/". Example:
     * path "/img/a.png" with an empty context gives "/portal/img/a.png", and a null path gives
     * just the context.
     */
    public static String _getAbsolutePath(String path, String contextPath) {
        if (null == path) {
            path = "";
        }

        if (null == contextPath || contextPath.equals("")) {
            //fallback to /portal by default
            contextPath = "/" + PORTAL_CONTEXT_NAME;
        }

        //convert (possibly relative) resource file path to absolute path
        return contextPath + path;
    }

    public static String getAbsolutePath(HttpServletRequest request, String path) {
        return _getAbsolutePath(path,getNormalizedPortalContextPath(request));
    }


    /**
     * Trims the servlet context path and makes sure it starts with "/". The root context ""
     * becomes "/" and "app" becomes "/app". Because the result is never empty, the "/portal"
     * fallback in _getAbsolutePath is not used for calls that come through getAbsolutePath.
     */
    public static String getNormalizedPortalContextPath(HttpServletRequest request) {
        String contextName = request.getContextPath();
        String normalized = contextName.trim();
        return normalized.startsWith("/")?normalized:"/"+normalized;
    }


    /**
     * Returns true if web client classic should be used for new logins.
     */
    public static boolean shouldUseWebClientClassic(HttpServletRequest request) {
        Dict dict = getPortalResourceDict(request);
        return getBoolean(dict,
            "enable.webclient.classic", false);
    }

    /**
     * Returns a cached dictionary for this session when its generation matches
     * Dict.currentGeneration. Otherwise it creates a new one and caches it under the same key. A
     * null name is cached under the key "default".
     */
    public static Dict getCurrentDict(HttpServletRequest request, String name) {
        Map<String, Dict> cache = null;

        // Check if a cached instance is available
        HttpSession session = request.getSession();
        cache = getMapAttribute(session, PORTAL_DICT_CACHE_ATTR, true);

        String key = (name == null) ? "default" : name; // For default dict, use key "default".
        Dict dict = cache.get(key);
        if (dict != null) {
            //Check if the generation matches current one
            if (dict.getGeneration() == Dict.currentGeneration) {
                return dict;
            }

            //out of date, clear the whole cache
            cache.clear();
        }

        // Instantiate a new instance of Dict
        dict = Dict.getInstance(name,(String)null,null);
        // Cache the new instance
        if (cache != null) {
            cache.put(key, dict);
        }

        return dict;
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case. Any other stored value,
     * such as "yes" or "1", gives false rather than defaultValue. defaultValue is used only when
     * the dictionary is null or the key is absent.
     */
    public static boolean getBoolean(Dict dict, String property,
                                     boolean defaultValue) {
        boolean bool = defaultValue;
        if (dict != null) {
            String value = dict.get(property);
            if (value != null) {
                bool = Boolean.parseBoolean(value);
            }
        }
        return bool;
    }

    /**
     * The unchecked cast trusts that whatever is stored under key is a map. When create is true
     * the map is stored on first use and the method never returns null.
     */
    private static <T> Map<String, T> getMapAttribute(HttpSession session,
                                                     String key,
                                                     boolean create) {
        Map<String, T> cache = (Map<String, T>)session.getAttribute(key);
        if (create && (cache == null)) {
            cache = new HashMap<String, T>();
            session.setAttribute(key, cache);
        }
        return cache;
    }

    /**
     * Only language "zh" is remapped, and all other locales are returned unchanged. Traces: zh_HK
     * or zh_MO give ENGLISH, zh_TW gives TRADITIONAL_CHINESE, and a bare "zh" or zh_SG gives
     * SIMPLIFIED_CHINESE. A null locale throws NullPointerException at getLanguage.
     */
    public static Locale getCandidateLocale(Locale locale) {
        String lang = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        String variant = locale.getVariant().toLowerCase();
        if (lang.equals("zh")) {
            // zh_HK, zh_MO => EN
            // otherwise:
            // zh_TW, zh_Hant => zh_TW
            // others => zh_CN
            if (country.equals("hk") || country.equals("mo") || variant.equals("hk") || variant.equals("mo")) {
                locale = Locale.ENGLISH;
            } else if (country.equals("tw") || country.equals("hant")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
        }

        return locale;
    }

    /**
     * Only parameter names are checked, never their values, and the method returns on the first
     * match. Example: "?UserName=x" is lower-cased to "username", which matches, so the result is
     * true. A request with no parameters gives false.
     */
    public static boolean isURILaunch(HttpServletRequest request) {
        Enumeration<String> params = request.getParameterNames();
        while(params.hasMoreElements()) {
            String param = params.nextElement();
            for(int i = 0; i < URI_LAUNCH_PARAMS.length; i++) {
                if(param.toLowerCase().equals(URI_LAUNCH_PARAMS[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Missing keys give defaults, so an empty dictionary produces
     * {"clientVersion":"1.0.0","buildNumber":""}.
     */
    public static String getVersionInfo(HttpServletRequest request, HttpServletResponse response) {
        Dict dict = getCurrentDict(request, "portal-version");
        String clientVersion = dict.get("client.version", "1.0.0");
        String buildNum = dict.get("build.num", "");

        JsonObject j = new JsonObject();
        j.addProperty("clientVersion", clientVersion);
        j.addProperty("buildNumber", buildNum);

        return new Gson().toJson(j);
    }

    /**
     * Unlike most flags here, this one defaults to true when the key is absent.
     */
    public static boolean getEnableBlastCodec(HttpServletRequest request) {
        Dict dict = getCurrentDict(request, "portal-version");
        boolean enableBlastCodec = getBoolean(dict, "enableBlastCodec", true);
        return enableBlastCodec;
    }

    public static boolean getIsSendClientInfoInCookies(HttpServletRequest request, HttpServletResponse response) {
        Dict dict = getCurrentDict(request, "portal-version");
        boolean isSendClientInfoInCookies = getBoolean(dict,
                "client.isSendClientInfoInCookies", false);
        return isSendClientInfoInCookies;
    }

    public static String getReferrerPolicy(HttpServletRequest request, HttpServletResponse response) {
        Dict dict = getCurrentDict(request, "portal-version");
        // No default is supplied here, so the result is whatever the dictionary's one-argument get
        // returns for a missing key.
        return dict.get("referrerPolicy");
    }

    /**
     * The order of checks matters. Windows tokens are tested first, then "android" before "linux"
     * because Android user agents also contain "linux", and iPhone and iPad before the mac tokens.
     * Example: "Mozilla/5.0 (Windows NT 10.0; Win64; x64)" contains "windows" and "win64", giving
     * WIN64. "X11; Linux x86_64" gives LINUX64.
     */
    public static OS getClientOS(HttpServletRequest request) {
        String useragent = request.getHeader("User-Agent");
        OS os = OS.UNKNOWN;

        if(null != useragent && !useragent.isEmpty()) {
            useragent = useragent.toLowerCase();
            if (useragent.indexOf("windows") > -1) {
                if (useragent.indexOf("wow64") > -1 || useragent.indexOf("win64") > -1) {
                    os = OS.WIN64;
                } else if (useragent.indexOf("iemobile") > -1 || useragent.indexOf("windows phone") > -1) {
                    os = OS.WINMOBILE;
                } else {
                    os = OS.WIN32;
                }
            } else if (useragent.indexOf("android") > -1) {
                os = OS.ANDROID;
            } else if (useragent.indexOf("linux") > -1) {
                if (useragent.indexOf("x86_64") > -1) {
                    os = OS.LINUX64;
                } else {
                    os = OS.LINUX32;
                }
            } else if (useragent.indexOf("iphone") > -1 || useragent.indexOf("ipad") > -1) {
                os = OS.IOS;
            } else if (useragent.indexOf("cros") > -1) {
                os = OS.CHROMEOS;
            } else if (useragent.indexOf("macos") > -1 || useragent.indexOf("macintosh") > -1) {
                os = OS.MAC;
            }
        }
        return os;
    }

    public static String replaceOldInstallerLinkIfNeeded(String installerLink) {
        // Uses exact, case-sensitive equality, and a null link is returned unchanged.
        return OLD_INSTALLER_LINK.equals(installerLink) ? DEFAULT_INSTALLER_LINK : installerLink;
    }

    /**
     * Link resolution order for key "link.<os>": the portal dictionary, then the session-cached
     * oslinks.properties, then the 32-bit key for WIN64 and LINUX64, then "link.download", then
     * DEFAULT_INSTALLER_LINK. The old link is always mapped to the default at the end. Example:
     * for OS.WIN64 with no "link.win64" anywhere, "link.win32" is tried next.
     */
    public static String getInstallerLink(HttpServletRequest request, OS os) {
        String installerLink = "";

        //get link from customization dict
        Dict dict = getPortalResourceDict(request);
        String key = "link." + os;
        installerLink = dict.get(key, "");

        String attr = "os.links";
        //otherwise load link file from server
        if (installerLink.isEmpty()) {
            // The properties are read from the servlet context once per session. Later requests
            // reuse the stored copy.
            Properties links = (Properties)request.getSession().getAttribute(attr);
            if (null == links) {
                // If the resource is missing, getResourceAsStream returns null and
                // Properties.load(null) throws NullPointerException. The generic catch handles
                // that case too.
                try (InputStream in = request.getServletContext().getResourceAsStream("/WEB-INF/oslinks.properties")) {
                    Properties props = new Properties();
                    props.load(in);
                    request.getSession().setAttribute(attr, props);
                    // getProperty without a default can return null here. The null check after
                    // this block turns it into "".
                    installerLink = props.getProperty(key);
                } catch (IOException e) {
                    log.warn("Failed to load /WEB-INF/portal-links-web-client.properties, " + e.getMessage());
                    // Storing an empty Properties on failure stops later requests in the session
                    // from retrying the load. They find no key and move on to the fallbacks.
                    request.getSession().setAttribute(attr, new Properties());
                } catch (Exception e) {
                    log.warn("Failed to load /WEB-INF/portal-links-web-client.properties, " + e.getMessage());
                    request.getSession().setAttribute(attr, new Properties());
                }
            } else {
                installerLink = links.getProperty(key, "");
            }
        }

        // Makes the value non-null so the isEmpty checks below are always safe.
        installerLink = installerLink == null ? "" : installerLink;

        // fallback for WIN64 / LINUX64
        if (installerLink.isEmpty()) {
            // The 32-bit fallback is read only from the portal dictionary, not from the properties
            // file.
            if (os == OS.WIN64) {
                installerLink = dict.get("link.win32", "");
            } else if (os == OS.LINUX64) {
                installerLink = dict.get("link.linux32", "");
            }
        }

        // fallback for others:
        installerLink = installerLink.isEmpty() ? dict.get("link.download", DEFAULT_INSTALLER_LINK) : installerLink;

        // replace old installer link
        installerLink = replaceOldInstallerLinkIfNeeded(installerLink);

        return installerLink;
    }

    /**
     * Reports each "feature.X" dictionary entry as X mapped to a Boolean. An empty or missing
     * value counts as enabled. Any other value follows parseBoolean, so "off" gives false and
     * "TRUE" gives true.
     */
    public static Map<String, Object> getFeatureState(HttpServletRequest request) {
        // send feature state to vdiclient
        Map<String, Object> json = new HashMap<String, Object>();
        Dict dict = getPortalResourceDict(request);
        Map<String, String> featureMap = dict.matchPrefix(FEATURE_PREFIX);
        for (String key : featureMap.keySet()) {
            String featureName = key.substring(FEATURE_PREFIX.length());
            String featureState = featureMap.get(key);
            boolean enabled = true;
            if (featureState != null && !featureState.isEmpty()) {
                enabled = Boolean.parseBoolean(featureState);
            }
            json.put(featureName, enabled);
        }
        return json;
    }
    /**
     * Reads client settings from the "portal-version" dictionary and branding, download, feature
     * and link data from the portal dictionary. Most values are passed on as unparsed strings, so
     * the JSON holds values such as "logLevel":"2". Some keys are always sent with a default.
     * Others are sent only when they differ from their default, so the client must treat a missing
     * key as that default.
     */
    public static String getWebClientInfo(HttpServletRequest request, HttpServletResponse response) {
        Dict dict = getCurrentDict(request, "portal-version");
        Map<String, Object> json = new HashMap<String, Object>();

        String clientVersion = dict.get("client.version", "1.0.0");
        json.put("clientVersion", clientVersion);
        if (log.isDebugEnabled())
            log.debug("Client version is: " + clientVersion);

        String disableCEIP = dict.get("CEIP.disabled", "false");
        // The test is an exact string comparison, so "FALSE" or "no" counts as different and is
        // sent.
        if (!disableCEIP.equals("false")) {
            json.put("disableCEIP", disableCEIP);
        }

        String disableReconnectForWS1 = dict.get("client.disableReconnectForWS1",
                "false");
        if (!disableReconnectForWS1.equals("false")) {
            json.put("disableReconnectForWS1", disableReconnectForWS1);
        }

        String logLevel = dict.get("log.level", "2");
        json.put("logLevel", logLevel);
        if (log.isDebugEnabled())
            log.debug("Log level is: " + logLevel);

        String csrfCheck = dict.get("client.csrfCheck.enforce", "false");

        if (!csrfCheck.equals("false")) {
            json.put("csrfCheck", csrfCheck);
            log.debug("csrfCheck is: " + csrfCheck);
        }

        String vrCheck = dict.get("isVREnabled", "false");

        if (!vrCheck.equals("false")) {
            json.put("vrCheck", vrCheck);
            log.debug("vrCheck is: " + vrCheck);
        }

        String enableKeyMapping = dict.get("enableKeyMapping", "true");
        // The reverse pattern: this key is sent only when the value is exactly "false". Its
        // default is "true".
        if (enableKeyMapping.equals("false")) {
            json.put("enableKeyMapping", enableKeyMapping);
            log.debug("enableKeyMapping is: " + enableKeyMapping);
        }

        String disableIPv6 = dict.get("client.disableIPv6", "false");
        if(!disableIPv6.equals("false")) {
            json.put("disableIPv6", disableIPv6);
            log.debug("disableIPv6 is: " + disableIPv6);
        }

        String useWindowReplacementApi = dict.get("client.useWindowReplacementApi", "true");
        json.put("useWindowReplacementApi", useWindowReplacementApi);
        if (log.isDebugEnabled())
            log.debug("useWindowReplacementApi is: " + useWindowReplacementApi);

        String enterFullscreenIfOneMonitor = dict.get("client.enterFullscreenIfOneMonitor", "true");
        json.put("enterFullscreenIfOneMonitor", enterFullscreenIfOneMonitor);
        if (log.isDebugEnabled())
            log.debug("enterFullscreenIfOneMonitor is: " + enterFullscreenIfOneMonitor);

        String enableNetworkIndicator = dict.get("enableNetworkIndicator",
                "true");
        json.put("enableNetworkIndicator", enableNetworkIndicator);
        if (log.isDebugEnabled())
            log.debug("enableNetworkIndicator is: " + enableNetworkIndicator);

        // The network-state values are copied through as strings with no range or number check.
        String networkStateTcpRttMSLow = dict.get("networkState.TcpRttMSLow",
                "2");
        json.put("networkStateTcpRttMSLow", networkStateTcpRttMSLow);
        if (log.isDebugEnabled())
            log.debug("networkStateTcpRttMSLow is: " + networkStateTcpRttMSLow);

        String networkStateTcpRttMSHigh = dict.get("networkState.TcpRttMSHigh",
                "400");
        json.put("networkStateTcpRttMSHigh", networkStateTcpRttMSHigh);
        if (log.isDebugEnabled())
            log.debug("networkStateTcpRttMSHigh is: " + networkStateTcpRttMSHigh);

        String networkStateQualityScoreTcpThresholdGood = dict.get("networkState.TcpThresholdGood",
                "85");
        json.put("networkStateQualityScoreTcpThresholdGood", networkStateQualityScoreTcpThresholdGood);
        if (log.isDebugEnabled())
            log.debug("networkStateQualityScoreTcpThresholdGood is: " + networkStateQualityScoreTcpThresholdGood);

        String networkStateQualityScoreTcpThresholdPoor = dict.get("networkState.TcpThresholdPoor",
                "40");
        json.put("networkStateQualityScoreTcpThresholdPoor", networkStateQualityScoreTcpThresholdPoor);
        if (log.isDebugEnabled())
            log.debug("networkStateQualityScoreTcpThresholdPoor is: " + networkStateQualityScoreTcpThresholdPoor);

        String networkStateRttCheckPeriodMs = dict.get("networkState.RttCheckPeriodMs",
                "15000");
        json.put("networkStateRttCheckPeriodMs", networkStateRttCheckPeriodMs);
        if (log.isDebugEnabled())
            log.debug("networkStateRttCheckPeriodMs is: " + networkStateRttCheckPeriodMs);

        String enableRTAVH264Codec = dict.get("enableRTAVH264Codec", "true");
        json.put("enableRTAVH264Codec", enableRTAVH264Codec);
        if (log.isDebugEnabled())
            log.debug("enableRTAVH264Codec is: " + enableRTAVH264Codec);

        String enableRTAVOpusCodec = dict.get("enableRTAVOpusCodec", "true");
        json.put("enableRTAVOpusCodec", enableRTAVOpusCodec);
        if (log.isDebugEnabled())
            log.debug("enableRTAVOpusCodec is: " + enableRTAVOpusCodec);

        String enableRTAVDTX = dict.get("enableRTAVDTX", "true");
        json.put("enableRTAVDTX", enableRTAVDTX);
        if (log.isDebugEnabled())
            log.debug("enableRTAVDTX is: " + enableRTAVDTX);

        String enableExtendedAPI = dict.get("enableExtendedAPI", "false");
        json.put("enableExtendedAPI", enableExtendedAPI);
        if (log.isDebugEnabled())
            log.debug("enableExtendedAPI is: " + enableExtendedAPI);

        String hardwareAccelerationOption = dict.get("hardwareAccelerationOption",
                "no-preference");
        json.put("hardwareAccelerationOption", hardwareAccelerationOption);
        if (log.isDebugEnabled())
            log.debug("hardwareAccelerationOption is: " + hardwareAccelerationOption);

        String enableBlastCodec = dict.get("enableBlastCodec", "true");
        json.put("enableBlastCodec", enableBlastCodec);
        if (log.isDebugEnabled())
            log.debug("enableBlastCodec is: " + enableBlastCodec);

        String disableHorizonDelegate = dict.get("disableHorizonDelegate", "false");
        if(!disableHorizonDelegate.equals("false")) {
            json.put("disableHorizonDelegate", disableHorizonDelegate);
            log.debug("disableHorizonDelegate is: " + disableHorizonDelegate);
        }

        String disableHeartBeat = dict.get("disableHeartBeat", "false");
        // Always sent, unlike the other "disable" keys, which are sent only when not "false".
        json.put("disableHeartBeat", disableHeartBeat);

        if (log.isDebugEnabled())
            log.debug("disableHeartBeat is: " + disableHeartBeat);

        // The rebrand switch goes through getBoolean, so only a "true" value, in any case, enables
        // rebranding.
        Dict dictRebrand = getPortalResourceDict(request);
        boolean rebrandEnabled = getBoolean(dictRebrand, "rebrand.enable", false);
        if (log.isDebugEnabled())
            log.debug("Rebrand enable is: " + rebrandEnabled);

        if (rebrandEnabled) {
            String rebrandName = dictRebrand.get("rebrand.name", "");
            json.put("rebrandName", rebrandName);
            if (log.isDebugEnabled())
                log.debug("Rebrand name is: " + rebrandName);
            String rebrandHelpUrl = dictRebrand.get("rebrand.helpURL", "");
            json.put("rebrandHelpUrl", rebrandHelpUrl);
            if (log.isDebugEnabled())
               log.debug("Rebrand help url is: " + rebrandHelpUrl);

            // A failed bundle lookup only leaves out rebrandHelpText. The rest of the JSON is
            // still built.
            try {
                ResourceBundle rb = HTMLAccessApp.getResouceBundle(request);
                json.put("rebrandHelpText", rb.getString("help.link.title"));
            } catch(Exception e) {
                log.warn("Failed to load cobranding bundle strings: " + e.getMessage());
            }
        }

        // Read whether or not rebranding is enabled, with "true" as the default.
        String enableDownload = dictRebrand.get("enable.download", "true");
        json.put("enableDownloadInstaller", enableDownload);
        if (log.isDebugEnabled())
           log.debug("Enable download installer is: " + enableDownload);

        // The raw servlet context path is sent, not the normalized form from
        // getNormalizedPortalContextPath.
        json.put("contextPath", request.getContextPath());

        // send feature state to vdiclient
        json.put("feature", getFeatureState(request));

        // send install link to client
        dict = getPortalResourceDict(request);
        // The OS and the installer link both come from the same User-Agent header. The "os" value
        // is the lower-case enum name, such as "win64".
        OS os = InstallerUtils.getClientOS(request);
        json.put("os", os.toString());
        String installerLink = getInstallerLink(request, os);
        json.put("installerLink", installerLink);

        // Gson writes the nested feature map as a JSON object whose values are booleans. All other
        // values are strings.
        return new Gson().toJson(json);
    }

    /**
     * Returns true if the portal resource location could be determined,
     * i.e. the Installer WebClient runs in a Connection Server.
     */
    public static boolean isConnectionServer() {
        String portalResourceLocation = determinePortalResourceLocation();
        return !"".equals(portalResourceLocation);
    }

}
