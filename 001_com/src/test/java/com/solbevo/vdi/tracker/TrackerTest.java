/*
 * Checks TrackerManager's startup over JMS and the life of a TrackerObject in a named
 * TrackerInstance. Updates are staged on an Updater and become visible only after a push. Adding,
 * updating and removing objects enforce unique ids and that an updater belongs to its object, each
 * failing with its own exception type.
 */
package com.solbevo.vdi.tracker;

import com.solbevo.vdi.tracker.jms.JMSUtil;
import com.solbevo.vdi.tracker.jms.JmsManager;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackerTest {

    @Test
    void managerJoinsOnceConnected() throws Exception {
        TrackerManager tm = TrackerManager.getInstance();
        // The JMS publisher and receiver are started first; waitTillOnline then blocks until the
        // manager reaches ONLINE.
        assertTrue(JMSUtil.startPublisherAndReceiver(tm, JmsManager.getInstance()));
        tm.startManager();
        tm.waitTillOnline();
        assertEquals(TrackerManager.State.ONLINE, tm.getCurrentState());
        // Once online, at least this node is known.
        assertTrue(tm.getAllNodeNames().size() >= 1);
    }

    @Test
    void objectsAreAddedUpdatedAndRemoved() throws Exception {
        TrackerInstance ti = TrackerManager.getInstance().getTrackerInstance("TrackerTest");
        TrackerObject o = new TrackerObject("id1");
        TrackerObject.Updater u = o.getUpdater();
        u.setString("state", "OK");
        u.setLong("time", 5L);
        u.setStringList("list", Arrays.asList("a", "b"));
        // Setters only stage changes, so the value is absent until pushUpdates.
        assertNull(o.getString("state"));
        u.pushUpdates();
        assertEquals("OK", o.getString("state"));
        assertEquals(Long.valueOf(5), o.getLong("time"));
        // A long value can also be read back in its string form.
        assertEquals("5", o.getString("time"));

        ti.addTrackerObject(o, false);
        assertSame(o, ti.getTrackerObject("id1"));
        AddException dup = assertThrows(AddException.class, () -> ti.addTrackerObject(new TrackerObject("id1"), false));
        // A second object with the same id is refused, and the failure is marked permanent.
        assertTrue(dup.isPermanent());

        TrackerObject.Updater clear = o.getUpdater();
        // Setting null stages removal of the key.
        clear.setString("state", null);
        o.pushUpdates(clear);
        assertNull(o.getString("state"));
        // An updater made by another object is rejected.
        assertThrows(UpdateException.class, () -> o.pushUpdates(new TrackerObject("other").getUpdater()));

        ti.removeTrackerObject("id1");
        assertNull(ti.getTrackerObject("id1"));
        // Removing an id a second time fails.
        assertThrows(RemoveException.class, () -> ti.removeTrackerObject("id1"));
        // Once removed, the object no longer accepts updates.
        assertThrows(UpdateException.class, () -> o.getUpdater().pushUpdates());
    }
}
