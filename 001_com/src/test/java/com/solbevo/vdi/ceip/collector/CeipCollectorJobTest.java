package com.solbevo.vdi.ceip.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The infrastructure collector counts what the directory holds: virtual centers, and connection
 * servers apart from gateways and security servers, into one VAC record.
 */
class CeipCollectorJobTest {

    private static void add(String dn, String... attrs) throws Exception {
        String[] ldif = new String[attrs.length + 1];
        ldif[0] = "dn: " + dn + "," + AdamTestSupport.BASE;
        System.arraycopy(attrs, 0, ldif, 1, attrs.length);
        AdamTestSupport.addDomainEntry(ldif);
    }

    @Test
    void infrastructureIsCountedFromTheDirectory() throws Exception {
        AdamTestSupport.start();
        add("CN=vc1,OU=VirtualCenter,OU=Properties", "objectClass: pae-VirtualCenter");
        // this server's entry (the shipped directory data) is the first connection server
        add("CN=CS2,OU=Server,OU=Properties", "objectClass: pae-VDMProperties", "pae-VDMGateway: 0");
        add("CN=GW1,OU=Server,OU=Properties", "objectClass: pae-VDMProperties", "pae-VDMGateway: 1");
        add("CN=SS1,OU=Server,OU=Properties", "objectClass: pae-VDMProperties", "pae-VDMSecurityServer: 1");

        IRecordList records = new VACGlobalCountCollector().sample();

        assertEquals(1, records.size());
        Map<String, Object> body = records.get(0).getBody();
        assertEquals(1, body.get("num_vc"));
        assertEquals(2, body.get("num_cs"));
        assertEquals(1, body.get("num_ss"));
        // no virtual center is cached, so no cluster is counted
        assertEquals(0, body.get("num_esx_clusters"));
        assertTrue(records.get(0).toString().contains("\"hzn_infrastructure\""));
    }

    @Test
    void vmSchedulingPriorityIsReportedUnderItsOwnName() {
        PoolInformation pool = new PoolInformation(null, "cn=pool1,ou=Server Groups," + AdamTestSupport.BASE);
        VmInformation vm = new VmInformation(null, "cn=vm1,ou=Servers," + AdamTestSupport.BASE) {
            @Override
            public PoolInformation getPoolInformation() {
                return pool;
            }
        };
        vm.raiseSchedulingPriority();
        assertEquals(-1, new VmScrubbedProperty().getProps(vm).get("schedulingPriority"));
    }
}
