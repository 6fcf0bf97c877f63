package com.solbevo.vdi.ob.tunnelservice;

import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A request the tunnel service forwards to a back end: its request line, headers, TLS details
 * and client certificate, within limits. A header longer than the length limit, more headers
 * than the element limit, or a body over its limit is a constraint failure; with abortOnMax
 * nothing more is added after the first.
 */
public class TunnelRequest {

    /**
     * One header.
     */
    static final class Header {
        final String name;
        final byte[] value;

        Header(String name, byte[] value) {
            this.name = name;
            this.value = value;
        }
    }

    private final int maxBodyLength;
    private final int maxLength;
    private final int maxElements;
    private final boolean abortOnMax;
    private final List<Header> headers = new ArrayList<>();
    private boolean constraintFailure;
    private boolean headerLimitExceeded;

    private String method;
    private String protocol;
    private String path;
    private String query;
    private String label;
    private long arrivalTime;
    private String clientAddress;
    private String clientHost;
    private int remotePort;
    private String remoteHost;
    private String remoteAddr;
    private int destinationPort;
    private boolean secure;
    private Object owner;
    private String sslSessionId;
    private String sslProtocol;
    private String sslCipherSuite;
    private String certError;
    private Object[] certificateFields;

    public TunnelRequest(int maxBodyLength, int maxLength, int maxElements, boolean abortOnMax) {
        this.maxBodyLength = maxBodyLength;
        this.maxLength = maxLength;
        this.maxElements = maxElements;
        this.abortOnMax = abortOnMax;
    }

    public void setRequestLine(String method, String protocol, String path, String query, String label,
                               long arrivalTime, String clientAddress, String clientHost, int remotePort,
                               String remoteHost, String remoteAddr, int destinationPort, boolean secure, Object owner) {
        this.method = method;
        this.protocol = protocol;
        this.path = path;
        this.query = query;
        this.label = label;
        this.arrivalTime = arrivalTime;
        this.clientAddress = clientAddress;
        this.clientHost = clientHost;
        this.remotePort = remotePort;
        this.remoteHost = remoteHost;
        this.remoteAddr = remoteAddr;
        this.destinationPort = destinationPort;
        this.secure = secure;
        this.owner = owner;
        if (maxLength > 0 && (path != null && path.length() > maxLength || query != null && query.length() > maxLength)) {
            constraintFailure = true;
        }
    }

    public void setSslInfo(String sessionId, String protocol, String cipherSuite) {
        this.sslSessionId = sessionId;
        this.sslProtocol = protocol;
        this.sslCipherSuite = cipherSuite;
    }

    public void setCertError(String error) {
        this.certError = error;
    }

    /**
     * Records a numeric certificate error code.
     */
    public void setCertError(int error) {
        this.certError = String.valueOf(error);
    }

    public void setCertificateFields(String signature, String thumbprint, String sid, Object customStrings,
                                     Object upns, Object subjectDNs, Object issuerDNs) {
        this.certificateFields = new Object[] {signature, thumbprint, sid, customStrings, upns, subjectDNs, issuerDNs};
    }

    /**
     * Adds a header as the client sent it.
     */
    public void addRawHeader(String name, byte[] value) {
        add(new Header(name, value == null ? new byte[0] : value.clone()));
    }

    /**
     * Adds a header.
     */
    public void putHeader(String name, String value) {
        add(new Header(name, value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Replaces every header of the name by one with this value.
     */
    public void replaceHeader(String name, String value) {
        removeHeader(name);
        putHeader(name, value);
    }

    /**
     * Removes every header of the name (ignoring case).
     *
     * @return their values, or null when there was none
     */
    public List<String> removeHeader(String name) {
        List<String> removed = null;
        for (Iterator<Header> i = headers.iterator(); i.hasNext();) {
            Header h = i.next();
            if (h.name.equalsIgnoreCase(name)) {
                if (removed == null) {
                    removed = new ArrayList<>();
                }
                removed.add(new String(h.value, StandardCharsets.ISO_8859_1));
                i.remove();
            }
        }
        return removed;
    }

    /**
     * @return the values of the headers of the name (ignoring case)
     */
    public List<String> getHeader(String name) {
        List<String> values = new ArrayList<>();
        for (Header h : headers) {
            if (h.name.equalsIgnoreCase(name)) {
                values.add(new String(h.value, StandardCharsets.ISO_8859_1));
            }
        }
        return values;
    }

    /**
     * @return the headers of those names (ignoring case), in request order, parsed as gateway
     *         headers ("name=value" pairs separated by ';')
     * @throws GatewayInfo.GatewayException if one holds no "name=value" pair
     */
    public List<GatewayInfo.Header> getHeaders(List<String> names) {
        List<GatewayInfo.Header> result = new ArrayList<>();
        for (Header h : headers) {
            for (String name : names) {
                if (h.name.equalsIgnoreCase(name)) {
                    result.add(GatewayInfo.makeHeader(h.name, new String(h.value, StandardCharsets.ISO_8859_1)));
                    break;
                }
            }
        }
        return result;
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public String getHeaderName(int index) {
        return headers.get(index).name;
    }

    public byte[] getHeaderValue(int index) {
        return headers.get(index).value.clone();
    }

    /**
     * @return true when a limit was exceeded
     */
    public boolean hasConstraintFailure() {
        return constraintFailure;
    }

    /**
     * @return true when there were more headers than allowed
     */
    public boolean isHeaderLimitExceeded() {
        return headerLimitExceeded;
    }

    /**
     * @return true when a body of this length may be forwarded
     */
    public boolean acceptsBody(long length) {
        if (maxBodyLength > 0 && length > maxBodyLength) {
            constraintFailure = true;
            return false;
        }
        return true;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getLabel() {
        return label;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getClientHost() {
        return clientHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public Object getOwner() {
        return owner;
    }

    public String getSslSessionId() {
        return sslSessionId;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public String getSslCipherSuite() {
        return sslCipherSuite;
    }

    public String getCertError() {
        return certError;
    }

    public Object[] getCertificateFields() {
        return certificateFields == null ? null : certificateFields.clone();
    }

    private void add(Header h) {
        if (abortOnMax && constraintFailure) {
            return;
        }
        if (maxElements > 0 && headers.size() >= maxElements) {
            constraintFailure = true;
            headerLimitExceeded = true;
            return;
        }
        if (maxLength > 0 && h.name.length() + h.value.length > maxLength) {
            constraintFailure = true;
            return;
        }
        headers.add(h);
    }
}
