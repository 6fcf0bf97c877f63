package com.solbevo.vdi.orchestratorj.keyvault;

/**
 * Names a key in the key vault: a plain name, an optional name space and a generation. The vault
 * is addressed with the full name, the name space prefix followed by the plain name.
 */
public class KeyName {

    /**
     * Separates the name space prefix from the plain name in the full name.
     */
    private static final String NAMESPACE_SEPARATOR = "\\";

    /**
     * Plain key name, without the name space prefix.
     */
    public String name;

    /**
     * Key generation; 0 means the latest generation.
     */
    public int gen;

    private final KeyVault.NameSpace nameSpace;

    public KeyName(final String name) {
        this(null, name);
    }

    public KeyName(final KeyVault.NameSpace nameSpace, final String name) {
        this.nameSpace = nameSpace;
        this.name = name;
    }

    /**
     * @return the name the vault knows the key by, e.g. "SHARED\CMS" or, without name space, "CMS"
     */
    public String getFullName() {
        if (nameSpace == null) {
            return name;
        }
        return nameSpace.name() + NAMESPACE_SEPARATOR + name;
    }

    public int getGen() {
        return gen;
    }

    public void setGen(final int gen) {
        this.gen = gen;
    }

    /**
     * @return true for a fixed key that cannot be initialised or rotated
     */
    public boolean isConstant() {
        return false;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * A fixed, pre-provisioned key (such as a legacy master key). Such keys cannot be created by
     * the caller.
     */
    public static class Constant extends KeyName {

        public Constant(final String name) {
            super(name);
        }

        @Override
        public boolean isConstant() {
            return true;
        }
    }
}
