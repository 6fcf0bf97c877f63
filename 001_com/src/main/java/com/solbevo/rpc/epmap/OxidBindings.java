package com.solbevo.rpc.epmap;

import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.ndr.TowerId;
import com.solbevo.rpc.pdu.PduInput;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * DUALSTRINGARRAY: how to reach an object exporter. A conformant struct of wNumEntries,
 * wSecurityOffset and the 16-bit entries; the string bindings come first, each closed by a zero,
 * and a second zero ends them; the security bindings start at wSecurityOffset.
 */
public class OxidBindings implements Marshallable {

    private final List<StringBinding> stringBindings = new ArrayList<>();
    private final List<SecurityBinding> securityBindings = new ArrayList<>();

    public List<StringBinding> getStringBindings() {
        return stringBindings;
    }

    public List<SecurityBinding> getSecurityBindings() {
        return securityBindings;
    }

    @Override
    public void unmarshalConformant(PduInput pduInput) throws Exception {
        pduInput.align4();
        pduInput.getBodyBuf().readUnsignedIntLE();
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf bb = pduInput.getBodyBuf();
        int numEntries = bb.readUnsignedShortLE();
        int securityOffset = bb.readUnsignedShortLE();
        int[] entries = new int[numEntries];
        for (int i = 0; i < numEntries; i++) {
            entries[i] = bb.readUnsignedShortLE();
        }
        stringBindings.clear();
        securityBindings.clear();
        int idx = 0;
        while (idx < securityOffset && idx < numEntries && entries[idx] != 0) {
            int towerId = entries[idx++];
            StringBuilder addr = new StringBuilder();
            while (idx < numEntries && entries[idx] != 0) {
                addr.append((char) entries[idx++]);
            }
            idx++;
            stringBindings.add(new StringBinding(TowerId.fromValue((byte) towerId), addr.toString()));
        }
        idx = securityOffset;
        while (idx < numEntries && entries[idx] != 0) {
            int authnSvc = entries[idx++];
            int authzSvc = idx < numEntries ? entries[idx++] : 0;
            StringBuilder princ = new StringBuilder();
            while (idx < numEntries && entries[idx] != 0) {
                princ.append((char) entries[idx++]);
            }
            idx++;
            securityBindings.add(new SecurityBinding(authnSvc, authzSvc, princ.toString()));
        }
    }

    @Override
    public String toString() {
        return "OxidBindings [stringBindings=" + stringBindings + ", securityBindings=" + securityBindings + "]";
    }

    /**
     * A protocol sequence and network address, for example TCP and "host[49667]".
     */
    public static class StringBinding {
        private final TowerId towerId;
        private final String networkAddress;

        public StringBinding(TowerId towerId, String networkAddress) {
            this.towerId = towerId;
            this.networkAddress = networkAddress;
        }

        public TowerId getTowerId() {
            return towerId;
        }

        public String getNetworkAddress() {
            return networkAddress;
        }

        @Override
        public String toString() {
            return towerId + ":" + networkAddress;
        }
    }

    /**
     * An authentication service the exporter accepts, with its principal name.
     */
    public static class SecurityBinding {
        private final int authnSvc;
        private final int authzSvc;
        private final String principalName;

        public SecurityBinding(int authnSvc, int authzSvc, String principalName) {
            this.authnSvc = authnSvc;
            this.authzSvc = authzSvc;
            this.principalName = principalName;
        }

        public int getAuthnSvc() {
            return authnSvc;
        }

        public String getPrincipalName() {
            return principalName;
        }

        @Override
        public String toString() {
            return authnSvc + "/" + authzSvc + ":" + principalName;
        }
    }
}
