package com.solbevo.vdi.adamwrapper.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.adamwrapper.objects.VC;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class AdamVCManagerTest {

    @Test
    void storedSviThumbprintIsRead() throws Exception {
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("CN", "vc1");
        attrs.put("pae-SVISslCertThumbprint", "ab:cd:ef");
        attrs.put("pae-SVISslCertThumbprintAlgorithm", "SHA-256");
        VC vc = AdamVCManager.getInstance().deserialize(attrs);
        assertEquals("ab:cd:ef", vc.getSviSslCertThumbprint());
        assertEquals("SHA-256", vc.getSviSslCertThumbprintAlgorithm());
    }
}
