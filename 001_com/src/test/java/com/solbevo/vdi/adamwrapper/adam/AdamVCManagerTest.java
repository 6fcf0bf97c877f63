/*
 * Builds VC objects from attribute sets with AdamVCManager.deserialize, with no directory running,
 * and checks how stored string values map onto typed getters.
 */
package com.solbevo.vdi.adamwrapper.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.objects.VC;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class AdamVCManagerTest {

    @Test
    void storedSviThumbprintIsRead() throws Exception {
        // true makes attribute ids case-insensitive, so "CN" matches any spelling.
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("CN", "vc1");
        attrs.put("pae-SVISslCertThumbprint", "ab:cd:ef");
        attrs.put("pae-SVISslCertThumbprintAlgorithm", "SHA-256");
        VC vc = AdamVCManager.getInstance().deserialize(attrs);
        assertEquals("ab:cd:ef", vc.getSviSslCertThumbprint());
        assertEquals("SHA-256", vc.getSviSslCertThumbprintAlgorithm());
    }

    @Test
    void storedSviCreateFactorAndVmcDeploymentAreRead() throws Exception {
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("CN", "vc1");
        // The string "8" is stored under pae-SVICreationRampFactor and read back as the int 8
        // through getSviCreateDampFactor.
        attrs.put("pae-SVICreationRampFactor", "8");
        // The string "1" reads back as true.
        attrs.put("pae-vmcDeployment", "1");
        VC vc = AdamVCManager.getInstance().deserialize(attrs);
        assertEquals(8, vc.getSviCreateDampFactor());
        assertTrue(vc.isVmcDeployment());
    }
}
