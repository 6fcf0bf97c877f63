package com.solbevo.vdi.ceip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ceip.agent.AgentRecord;
import com.solbevo.vdi.ceip.agent.AgentRecordUtil;
import com.solbevo.vdi.ceip.collector.ScrubUtil;
import com.solbevo.vdi.ceip.spool.DiskSpool;
import com.solbevo.vdi.ceip.spool.ISpool;
import com.solbevo.vdi.ceip.spool.SpoolFactory;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CEIP collection path: data an agent reports is scrubbed into a record (values hashed, paths
 * reduced to their shape, unknown scrubbers dropped), records are spooled on disk, handed out in
 * batches, kept when a batch is aborted or the server restarts, and gone once committed.
 */
class CeipRecordJobTest {

    @BeforeAll
    static void spoolDir() throws Exception {
        Path dir = Files.createTempDirectory("ceip");
        System.setProperty("ceipSpoolDir", dir.toString());
    }

    private static AgentRecord diskReport(String entityIdScrub) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("size", new AgentRecord.Value("NONE", 100));
        body.put("path", new AgentRecord.Value("PATH", "C:\\Users\\bob\\disk.vmdk"));
        body.put("owner", new AgentRecord.Value("HASH", "bob"));
        body.put("unknown", new AgentRecord.Value("BOGUS", "x"));
        body.put("bare", "not a value");
        return new AgentRecord("MACHINE", "vm-42", entityIdScrub, "inventory", body);
    }

    @Test
    void agentDataIsScrubbedIntoARecord() {
        IRecord record = AgentRecordUtil.getRecord("disk", diskReport("HASH"));
        Map<String, Object> body = record.getBody();
        assertEquals(100, body.get("size"));
        assertEquals(ScrubUtil.hash("bob"), body.get("owner"));
        String path = (String) body.get("path");
        assertTrue(path.startsWith("C:\\") && path.endsWith(".vmdk") && !path.contains("bob"), path);
        assertFalse(body.containsKey("unknown") || body.containsKey("bare"));
        assertTrue(record.toString().contains("\"view/agent/disk\"") && record.toString().contains(ScrubUtil.hash("vm-42")));
        // An entity id with an unknown scrubber gives no record at all.
        assertNull(AgentRecordUtil.getRecord("disk", diskReport("BOGUS")));
    }

    @Test
    void spooledRecordsSurviveAbortAndRestartUntilCommitted() throws Exception {
        ISpool spool = SpoolFactory.getInstance().getSpool(SpoolFactory.SpoolType.DISK);
        spool.emptySpool();
        IRecord a = AgentRecordUtil.getRecord("disk", diskReport("NONE"));
        IRecordList vac = RecordFactory.getInstance().getRecordList();
        vac.add(RecordFactory.getInstance().getVacRecord("hzn_client", "k1"));
        vac.add(RecordFactory.getInstance().getVacRecord("hzn_client", "k2"));
        vac.get(1).getBody().put("client_version", "8.1");
        assertTrue(spool.enqueue(a));
        assertTrue(spool.enqueueAll(vac));

        IRecordList batch = spool.startBatch(0);
        assertEquals(3, batch.size());
        assertEquals(a.toString(), batch.get(0).toString());
        assertEquals("8.1", batch.get(2).getBody().get("client_version"));

        // Aborted: the batch goes back in front of what arrived since.
        spool.abortBatch();
        spool.enqueue(RecordFactory.getInstance().getVacRecord("hzn_client", "k3"));
        batch = spool.startBatch(0);
        assertEquals(4, batch.size());
        assertEquals(a.toString(), batch.get(0).toString());

        // A restart while the batch is out queues it again.
        batch = new DiskSpool().startBatch(0);
        assertEquals(4, batch.size());
        spool.commitBatch();
        assertEquals(0, spool.startBatch(0).size());

        spool.makeDone();
        assertFalse(spool.enqueue(a));
        spool.makeReady();
    }

    @Test
    void abortKeepsABatchThatCannotBeRead() throws Exception {
        ISpool spool = SpoolFactory.getInstance().getSpool(SpoolFactory.SpoolType.DISK);
        spool.emptySpool();
        assertTrue(spool.enqueue(AgentRecordUtil.getRecord("disk", diskReport("NONE"))));
        assertEquals(1, spool.startBatch(0).size());
        // a crash left a line that is no UTF-8 in the batch
        Path batch = Path.of(System.getProperty("ceipSpoolDir"), "ceip-batch.json");
        Files.write(batch, new byte[] {(byte) 0xC3, '(', '\n'}, StandardOpenOption.APPEND);
        byte[] before = Files.readAllBytes(batch);

        spool.abortBatch();
        assertArrayEquals(before, Files.readAllBytes(batch));
        spool.emptySpool();
    }
}
