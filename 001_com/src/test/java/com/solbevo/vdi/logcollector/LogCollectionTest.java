/*
 * Lays out log files and a dct folder, then seeds an in-memory directory with task1 in COLLECT
 * state, owned by this server. A Reconfigure broadcast naming the task's DN reaches the status
 * watcher, which starts the collection, and waitFor polls the task entry until the expected state
 * is reached. Purge is then requested twice: with another owner the bundle stays, and with this
 * owner it is removed. System properties, the dct folder and the manager, tracker and watcher
 * singletons are shared JVM state.
 */
package com.solbevo.vdi.logcollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.front.DctArchives;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.solbevo.vdi.logcollector.broker.LogCollectorStatusWatcher;
import com.solbevo.vdi.logcollector.core.task.LogCollectorTaskManager;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A log collector task owned by this server, as AD LDS hands it over (the directory change reaches
 * the broker's status watcher as a Reconfigure broadcast): collected into a bundle for the dct
 * service, then purged.
 */
class LogCollectionTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(120)
    void collectsThisServersLogsAndPurgesTheBundle() throws Exception {
        // Expected in the bundle: server.log and sub/old.log.1, in that order; core.dmp is left
        // out.
        Path logs = Files.createDirectories(dir.resolve("logs/sub"));
        Files.writeString(dir.resolve("logs/server.log"), "started");
        Files.writeString(logs.resolve("old.log.1"), "older");
        Files.writeString(dir.resolve("logs/core.dmp"), "dump");
        System.setProperty("vdi.log.dir", dir.resolve("logs").toString());
        DctArchives.setFolder(dir.resolve("dct").toFile());
        String me = Util.determineServerName();
        LogCollectorTaskManager manager = LogCollectorTaskManager.getInstance();
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            String container = "ou=LogCollector,ou=Properties," + InMemoryLdap.LOCAL;
            ldap.server().add("dn: " + container, "objectClass: organizationalUnit");
            // The owner is stored lower-cased here and later set in the original case, so both
            // spellings must count as this server.
            ldap.server().add("dn: cn=task1," + container, "objectClass: " + LogCollectorEntity.OBJECT_CLASS,
                    "pae-LCAction: REQUEST", "pae-LCState: COLLECT", "pae-LCOwner: " + me.toLowerCase(),
                    "pae-LCComponentType: CS", "pae-LCComponentId: " + me, "pae-LCCreationTime: 1");
            LogCollectorADLDSHelper helper = new LogCollectorADLDSHelper();

            // Local and global partition DNs joined by "|"; the partition cache is refreshed right
            // after so it uses them.
            System.setProperty("ldap-dn", InMemoryLdap.LOCAL + "|dc=vdiglobal,dc=test");
            LdapPartitionUtil.getInstance().refreshPartitionCache();
            // Initialized before the broadcast so it receives the change.
            LogCollectorStatusWatcher.initialize();
            PropertyBag change = new PropertyBag();
            change.add("Category", "LogCollector");
            change.add("Target", "cn=task1," + container);
            MessageHandler.Broadcast("Reconfigure", "Modify", change);
            LogCollectorEntity done = waitFor(helper, LogCollectorTaskStateEnum.COLLECT_COMPLETE);
            // The stored path has no .zip suffix, while the file is dct/task1.zip under the
            // temporary directory.
            assertEquals("/dct/task1", done.getRelativeBundlePath());
            assertTrue(done.getEndTimeInMillis() >= done.getStartTimeInMillis() && done.getStartTimeInMillis() > 0);
            File bundle = dir.resolve("dct/task1.zip").toFile();
            List<String> names = new ArrayList<>();
            try (ZipFile zip = new ZipFile(bundle)) {
                zip.stream().map(ZipEntry::getName).forEach(names::add);
            }
            assertEquals(List.of("server.log", "sub/old.log.1"), names);
            assertTrue(LogCollectorTrackerHelper.getInstance().hasBrokerPickedUpTask("task1"));

            // a task another server owns is left alone
            done.setTaskOwner("OTHER");
            done.setTaskAction(com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction.PURGE);
            done.setTaskState(LogCollectorTaskStateEnum.PURGE);
            // These changes stay in memory only; after a 300 ms pause the bundle must still exist.
            manager.validateAndExecuteTask(done);
            Thread.sleep(300);
            assertTrue(bundle.exists());

            done.setTaskOwner(me);
            // write stores the entity, now with this owner and the PURGE action and state, so the
            // copy read back by helper.get carries them.
            done.write();
            manager.validateAndExecuteTask(helper.get("task1"));
            LogCollectorEntity purged = waitFor(helper, LogCollectorTaskStateEnum.PURGE_COMPLETE);
            assertFalse(bundle.exists());
            // A purged task no longer has a bundle path.
            assertEquals(null, purged.getRelativeBundlePath());
        } finally {
            LogCollectorStatusWatcher.stop();
            System.clearProperty("vdi.log.dir");
        }
    }

    /**
     * Up to 100 reads through helper.get, 100 ms apart, give about ten seconds; the last read
     * entity is shown on failure.
     */
    private static LogCollectorEntity waitFor(LogCollectorADLDSHelper helper, LogCollectorTaskStateEnum state)
            throws Exception {
        for (int i = 0; i < 100; i++) {
            LogCollectorEntity e = helper.get("task1");
            if (e.getTaskState() == state) {
                return e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task1 never reached " + state + ": " + helper.get("task1"));
    }
}
