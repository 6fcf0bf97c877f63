package com.solbevo.vdi.broker;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Identifies a gateway certificate by issuer and serial number, the pair a gateway's signature
 * names, so the certificate can be looked up to verify it.
 */
public final class GatewayCertificateKey {

    private final String issuer;
    private final BigInteger serialNumber;

    public GatewayCertificateKey(String issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    /**
     * @param serialNumber as a gateway's signature header gives it: decimal digits, else hex
     *        (with or without "0x" and ':' separators)
     */
    public GatewayCertificateKey(String issuer, String serialNumber) {
        this(issuer, parseSerial(serialNumber));
    }

    static BigInteger parseSerial(String serial) {
        if (serial == null) {
            return null;
        }
        String s = serial.trim().replace(":", "");
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return new BigInteger(s.substring(2), 16);
        }
        return s.matches("\\d+") ? new BigInteger(s) : new BigInteger(s, 16);
    }

    public String getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayCertificateKey)) {
            return false;
        }
        GatewayCertificateKey other = (GatewayCertificateKey) o;
        return Objects.equals(issuer, other.issuer) && Objects.equals(serialNumber, other.serialNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuer, serialNumber);
    }

    @Override
    public String toString() {
        return "issuer=" + issuer + ", serial=" + serialNumber;
    }
}
