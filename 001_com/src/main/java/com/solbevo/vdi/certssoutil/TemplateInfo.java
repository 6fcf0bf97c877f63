package com.solbevo.vdi.certssoutil;

/**
 * The certificate template a connector issues user certificates from: its name, the smallest key
 * length it accepts and its signature hash algorithm.
 */
public class TemplateInfo {

    public final String name;
    public final int minKeyLen;
    public final String hashAlg;

    public TemplateInfo(String name, int minKeyLen, String hashAlg) {
        this.name = name;
        this.minKeyLen = minKeyLen;
        this.hashAlg = hashAlg;
    }

    @Override
    public String toString() {
        return name + " (" + minKeyLen + " bits, " + hashAlg + ")";
    }
}
