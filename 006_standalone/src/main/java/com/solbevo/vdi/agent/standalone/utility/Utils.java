package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Small helpers shared by the standalone agent: log formatting, platform checks, file and PEM
 * handling and the local address lookup.
 */
public class Utils {
    private static Logger log = Logger.getLogger(Utils.class);

    private static final SecureRandom secureRandom = new SecureRandom();
    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final boolean IS_MAC =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /**
     * Prefixes a log message with the desktop it belongs to, e.g. "[Desktop 3] started".
     */
    public static String logFormat(long desktopId, String msg) {
        return "[Desktop " + desktopId + "] " + msg;
    }

    /**
     * The full stack trace of t as text, or "null" when there is none.
     */
    public static String printExceptionStack(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static boolean isMac() {
        return IS_MAC;
    }

    /**
     * Letters and digits from a secure random source; len 0 or less gives "".
     */
    public static String generateRandomString(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(RANDOM_CHARS.charAt(secureRandom.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Replaces the file's content with text in UTF-8, creating the file when missing. A write
     * failure is thrown as UncheckedIOException.
     */
    public static void writeTextFile(Path path, String text) {
        try {
            Files.write(path, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("Failed to write file " + path + ": " + e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the whole file as UTF-8. maxLength below 0 means no limit; a longer file is refused
     * with an IOException rather than read in part.
     */
    public static String readTextFile(Path path, long maxLength) throws IOException {
        if (maxLength >= 0 && Files.size(path) > maxLength) {
            throw new IOException("File " + path + " is larger than " + maxLength + " bytes");
        }
        try (InputStream in = Files.newInputStream(path)) {
            byte[] data = maxLength >= 0 ? in.readNBytes((int) maxLength) : in.readAllBytes();
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory and any missing parents. True when it exists afterwards.
     */
    public static boolean createDirectory(Path path) {
        try {
            Files.createDirectories(path);
            return true;
        } catch (IOException e) {
            log.error("Failed to create directory " + path + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the directory with everything below it. Symbolic links are removed, never followed.
     * True when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists() && !Files.isSymbolicLink(dir.toPath())) {
            return true;
        }
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectory(child);
                }
            }
        }
        if (!dir.delete()) {
            log.warn("Failed to delete " + dir);
            return false;
        }
        return true;
    }

    /**
     * Sets the owning user and group of a file by name.
     */
    public static void setOwnerForFile(Path path, String user, String group) throws IOException {
        UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null) {
            throw new IOException("File system of " + path + " has no owners");
        }
        UserPrincipal owner = lookup.lookupPrincipalByName(user);
        GroupPrincipal groupOwner = lookup.lookupPrincipalByGroupName(group);
        view.setOwner(owner);
        view.setGroup(groupOwner);
    }

    /**
     * Milliseconds since the JVM started; unlike wall-clock time this never jumps.
     */
    public static long getJVMUptime() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    public static String privateKeyToString(PrivateKey key) {
        return toPem("PRIVATE KEY", key.getEncoded());
    }

    public static String certToString(Certificate cert) throws CertificateEncodingException {
        return toPem("CERTIFICATE", cert.getEncoded());
    }

    private static String toPem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    /**
     * Logs the installed security providers in preference order.
     */
    public static void printSecurityProviderInfo() {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            log.info("Security provider " + (i + 1) + ": " + providers[i].getName() + " "
                    + providers[i].getVersionStr());
        }
    }

    /**
     * The first address of an up interface in the wanted family that lies in the subnet
     * ("10.1.0.0/16", or a bare address meaning that exact host). An empty subnet accepts any
     * address but loopback ones; a subnet may name the loopback network on purpose. Null when
     * none matches.
     */
    public static String getFilteredIPAddress(String subnet, boolean useIPv6) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean anySubnet = StringUtils.isEmpty(subnet);
                if (!nif.isUp() || (anySubnet && nif.isLoopback())) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    boolean family = useIPv6 ? addr instanceof Inet6Address : addr instanceof Inet4Address;
                    if (!family || addr.isLinkLocalAddress() || (anySubnet && addr.isLoopbackAddress())) {
                        continue;
                    }
                    if (anySubnet || inSubnet(addr, subnet)) {
                        String ip = addr.getHostAddress();
                        int scope = ip.indexOf('%');
                        return scope < 0 ? ip : ip.substring(0, scope);
                    }
                }
            }
        } catch (SocketException e) {
            log.error("Failed to list network interfaces: " + e.getMessage());
        }
        return null;
    }

    static boolean inSubnet(InetAddress addr, String subnet) {
        try {
            String[] parts = subnet.trim().split("/");
            InetAddress net = InetAddress.getByName(parts[0]);
            byte[] a = addr.getAddress();
            byte[] n = net.getAddress();
            if (a.length != n.length) {
                return false;
            }
            int prefix = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : a.length * 8;
            if (prefix < 0 || prefix > a.length * 8) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((a[bit / 8] & mask) != (n[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Invalid subnet " + subnet + ": " + e.getMessage());
            return false;
        }
    }
}
