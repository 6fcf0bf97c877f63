/*
 * Uses the singleton LaunchTimingProfilerManager as a registry of open launch timings keyed by
 * action id and session GUID. Agent reports reach it as JSON through
 * TimingProfilerManager.handleTiming or directly through onAgentTiming. A completed launch with a
 * brokering endpoint is handed to the sender given to startManager, and the brokering pod merges
 * the result with onLmvMessage. Completion removes a launch under all its keys. The manager is
 * stopped after each test because the singleton outlives them.
 */
package com.solbevo.vdi.timingprofiler.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.timingprofiler.TimingProfilerManager;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMTimingProfiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A desktop launch timed by the broker, completed by the agent's report of its session start
 * (as the agent publishes it on the timing topic); and a launch run for another pod, whose
 * timing goes back to that pod and is merged into its profile there.
 */
class LaunchTimingProfilerTest {

    private final LaunchTimingProfilerManager manager = LaunchTimingProfilerManager.getInstance();

    @AfterEach
    void stop() {
        manager.stopManager();
    }

    @Test
    void launchIsRecordedAndCompletedByTheAgentReport() {
        DesktopLaunchTimingProfiler launch = new DesktopLaunchTimingProfiler();
        // Start in milliseconds, later compared against the agent's end time of 5000.
        launch.setStart(1000);
        launch.addAttrib(EventAttribute.PROP_USER_SID, "S-1-5-21-7");
        // A null value is not stored, as the size check below shows.
        launch.addAttrib(EventAttribute.PROP_POOL_ID, null);
        manager.addTiming("action-1", launch);
        launch.setSessionGuid("guid-1");
        // The same object gets a second key once the session GUID is known, so a report keyed by
        // GUID finds it.
        manager.addTiming("guid-1", launch);
        assertSame(launch, manager.getTiming("action-1"));
        assertEquals(1, launch.getAttribs().size());

        StartVMTimingProfiler powerOn = launch.getPowerOnTimings();
        powerOn.setAssociatedWithLaunch(true);
        // Marks the power-on as part of this launch and gives it a sub-timing before its place in
        // the tree is checked.
        powerOn.addBreakdown("agentStart").setEnd(1800);
        // The power-on timings sit at broker, then brokerLaunch, then the pending-operations entry
        // of the breakdown tree.
        assertSame(powerOn, launch.getBreakdowns().get("broker").getBreakdowns().get("brokerLaunch")
                .getBreakdowns().get(StartVMTimingProfiler.TIMING_PENDING_OPERATIONS));

        // JSON of any other type is left unhandled and returns false.
        assertFalse(TimingProfilerManager.getInstance().handleTiming("{\"type\":\"Other\"}"));
        // The report is matched to the launch by sessionGuid, and its numbers arrive as strings.
        assertTrue(TimingProfilerManager.getInstance().handleTiming("{\"type\":\"LaunchTimingProfiler\","
                + "\"sessionGuid\":\"guid-1\",\"reconnect\":\"true\",\"timing\":{\"startPosixTimeMs\":\"2000\","
                + "\"endPosixTimeMs\":\"5000\",\"duration\":\"3000\",\"agentPrepare\":{\"startPosixTimeMs\":\"2000\","
                + "\"endPosixTimeMs\":\"2500\",\"duration\":\"500\"}}}"));

        // completed: no longer known under any of its ids, with the agent's part in its tree
        assertNull(manager.getTiming("action-1"));
        assertNull(manager.getTiming("guid-1"));
        Map<String, Object> agent = map(launch.toMap().get(LaunchTimingProfilerManager.TIMING_AGENT));
        // The string "2000" from the JSON comes back as a long in the map form.
        assertEquals(2000L, agent.get("startPosixTimeMs"));
        assertEquals(3000L, agent.get("duration"));
        assertEquals(500L, map(agent.get("agentPrepare")).get("duration"));
        // The launch end is moved to at least the agent's endPosixTimeMs of 5000.
        assertTrue(launch.getEnd() >= 5000);
    }

    @Test
    void launchForAnotherPodIsSentBackAndMergedThere() {
        List<Object[]> sent = new ArrayList<>();
        // The sender only records its five arguments so the test can replay them as the receiving
        // pod.
        manager.startManager((target, actionId, type, attribs, timings) -> sent.add(
                new Object[] {target, actionId, type, attribs, timings}));

        // the pod running the launch for endpoint "ep-1"
        ApplicationLaunchTimingProfiler remote = new ApplicationLaunchTimingProfiler();
        remote.setStart(100);
        remote.setActionId("action-2");
        // A brokering endpoint marks the launch as run on behalf of another pod.
        remote.setBrokeringEndpointId("ep-1");
        remote.setSessionGuid("guid-2");
        remote.addAttrib(EventAttribute.PROP_MACHINE_ID, "m1");
        manager.addTiming("guid-2", remote);
        // The agent report spans 200 to 900 ms; completing the launch sends it once to endpoint
        // ep-1 under its action id.
        assertTrue(manager.onAgentTiming("guid-2", false, Map.of("startPosixTimeMs", 200L, "endPosixTimeMs", 900L)));
        assertEquals(1, sent.size());
        assertEquals("ep-1", sent.get(0)[0]);
        assertEquals("action-2", sent.get(0)[1]);

        // the brokering pod merges it into the launch of that action
        DesktopLaunchTimingProfiler brokered = new DesktopLaunchTimingProfiler();
        brokered.setStart(50);
        // Registered under the action id, which is how onLmvMessage finds it.
        manager.addTiming("action-2", brokered);
        // An unknown action id is rejected.
        assertFalse(manager.onLmvMessage("action-9", "ApplicationLaunchTimingProfiler", null, null));
        // Replays the captured type, attributes and timings as the message from the other pod.
        assertTrue(manager.onLmvMessage("action-2", (String) sent.get(0)[2], map(sent.get(0)[3]), map(sent.get(0)[4])));
        assertEquals("m1", brokered.getAttrib(EventAttribute.PROP_MACHINE_ID));
        Map<String, Object> remotePart = map(brokered.toMap().get(LaunchTimingProfilerManager.TIMING_REMOTE_POD));
        assertEquals(100L, remotePart.get("startPosixTimeMs"));
        // The duration is derived from the agent report: 900 - 200 = 700.
        assertEquals(700L, map(remotePart.get(LaunchTimingProfilerManager.TIMING_AGENT)).get("duration"));
        // Merging completes the brokered launch and drops it from the registry.
        assertNull(manager.getTiming("action-2"));
    }

    @Test
    void launchCompletedByTheSweeperAndTheAgentIsSentOnce() {
        List<Object[]> sent = new ArrayList<>();
        manager.startManager((target, actionId, type, attribs, timings) -> sent.add(new Object[] {target}));
        ApplicationLaunchTimingProfiler launch = new ApplicationLaunchTimingProfiler();
        launch.setActionId("action-3");
        launch.setBrokeringEndpointId("ep-1");
        manager.addTiming("guid-3", launch);
        // the sweeper expires it while the agent's report of the same launch completes it
        manager.complete(launch);
        // A second completion of the same object sends nothing more.
        manager.complete(launch);
        assertEquals(1, sent.size());
    }

    /**
     * Unchecked cast helper for reading nested maps from toMap and from captured messages.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }
}
