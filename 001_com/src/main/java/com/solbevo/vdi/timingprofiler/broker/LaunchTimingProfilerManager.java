package com.solbevo.vdi.timingprofiler.broker;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.TimingProfilerManager;
import com.solbevo.vdi.timingprofiler.lmv.ITimingProfilerLmvClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the launch timing profiles in progress, under each id the launch is known by (action id,
 * session GUID, machine). A profile is completed when the agent reports its session start timing
 * (or a remote pod its part of the launch), or when it has waited {@value #EXPIRY_MINUTES}
 * minutes; completed, it is published, or for a launch brokered by another pod, sent to that pod.
 */
public final class LaunchTimingProfilerManager {

    private static final Logger log = Logger.getLogger(LaunchTimingProfilerManager.class);

    static final long EXPIRY_MINUTES = 10;
    static final long SWEEP_SECONDS = 60;
    /** Breakdown holding the agent's part of the launch. */
    public static final String TIMING_AGENT = "agent";
    /** Breakdown holding the part of the launch done by the pod that ran it. */
    public static final String TIMING_REMOTE_POD = "remotePod";

    private static final LaunchTimingProfilerManager instance = new LaunchTimingProfilerManager();

    private static final class Timing {
        final LaunchTimingProfiler profiler;
        final long added = System.currentTimeMillis();

        Timing(LaunchTimingProfiler profiler) {
            this.profiler = profiler;
        }
    }

    private final Map<String, Timing> timings = new ConcurrentHashMap<>();
    private volatile ITimingProfilerLmvClient lmvClient;
    private ScheduledExecutorService sweeper;

    private LaunchTimingProfilerManager() {
    }

    public static LaunchTimingProfilerManager getInstance() {
        return instance;
    }

    /**
     * Starts completing expired profiles.
     *
     * @param client sends the profiles of launches brokered by other pods to them
     */
    public synchronized void startManager(ITimingProfilerLmvClient client) {
        lmvClient = client;
        if (sweeper == null) {
            sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LaunchTimingProfilerManager");
                t.setDaemon(true);
                return t;
            });
            sweeper.scheduleWithFixedDelay(this::completeExpired, SWEEP_SECONDS, SWEEP_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopManager() {
        if (sweeper != null) {
            sweeper.shutdownNow();
            sweeper = null;
        }
        timings.clear();
    }

    /**
     * Files the profile under an id; a blank id is ignored.
     */
    public void addTiming(String id, LaunchTimingProfiler profiler) {
        if (id == null || id.isEmpty() || profiler == null) {
            return;
        }
        timings.put(id, new Timing(profiler));
    }

    /**
     * @return the profile in progress filed under the id, or null
     */
    public LaunchTimingProfiler getTiming(String id) {
        if (id == null) {
            return null;
        }
        Timing timing = timings.get(id);
        return timing != null ? timing.profiler : null;
    }

    /**
     * Completes the launch of the session with the agent's timing. A session without a launch
     * profile (a reconnection the broker did not time) is published with the agent's timing only.
     *
     * @return true when the timing was used
     */
    public boolean onAgentTiming(String sessionGuid, boolean reconnect, Map<String, ?> agentTiming) {
        LaunchTimingProfiler profiler = getTiming(sessionGuid);
        if (profiler == null) {
            if (!reconnect) {
                log.debug("No launch timing for session {}", sessionGuid);
                return false;
            }
            LaunchTimingProfiler reconnection = new LaunchTimingProfiler() {
                @Override
                public EventType getEventType() {
                    return EventType.TIMING_PROFILER_DESKTOP_RECONNECT;
                }
            };
            reconnection.setSessionGuid(sessionGuid);
            TimingProfiler agent = reconnection.addBreakdown(TIMING_AGENT);
            agent.setStart(0);
            agent.merge(agentTiming);
            reconnection.setStart(agent.getStart());
            reconnection.setEnd(agent.getEnd());
            complete(reconnection, false);
            return true;
        }
        TimingProfiler agent = profiler.addBreakdown(TIMING_AGENT);
        agent.setStart(0);
        agent.merge(agentTiming);
        profiler.setEnd(Math.max(System.currentTimeMillis(), agent.getEnd()));
        complete(profiler);
        return true;
    }

    /**
     * Completes the launch of the action with the part another pod did.
     *
     * @param type      the kind of the remote profile
     * @param attribs   event attributes by stored name
     * @param timingMap the remote profile in the form of {@link TimingProfiler#toMap()}
     * @return true when a launch of that action was in progress here
     */
    public boolean onLmvMessage(String actionId, String type, Map<String, Object> attribs,
            Map<String, Object> timingMap) {
        LaunchTimingProfiler profiler = getTiming(actionId);
        if (profiler == null) {
            log.debug("No launch timing for action {} ({})", actionId, type);
            return false;
        }
        if (attribs != null) {
            for (Map.Entry<String, Object> attrib : attribs.entrySet()) {
                EventAttribute attribute = EventAttribute.fromName(attrib.getKey());
                if (attribute != null && profiler.getAttrib(attribute) == null) {
                    profiler.addAttrib(attribute, attrib.getValue());
                }
            }
        }
        if (timingMap != null) {
            TimingProfiler remote = profiler.addBreakdown(TIMING_REMOTE_POD);
            remote.setStart(0);
            remote.merge(timingMap);
            profiler.setEnd(Math.max(System.currentTimeMillis(), remote.getEnd()));
        }
        complete(profiler);
        return true;
    }

    /**
     * Forgets the profile under all its ids and publishes it (or sends it to the pod that
     * brokered the launch).
     */
    void complete(LaunchTimingProfiler profiler) {
        complete(profiler, true);
    }

    private void complete(LaunchTimingProfiler profiler, boolean filed) {
        boolean removed;
        synchronized (timings) {
            removed = timings.values().removeIf(t -> t.profiler == profiler);
        }
        if (filed && !removed) {
            return;
        }
        if (profiler.getEnd() == 0) {
            profiler.setEnd();
        }
        String brokeringEndpoint = profiler.getBrokeringEndpointId();
        ITimingProfilerLmvClient client = lmvClient;
        if (brokeringEndpoint != null && client != null) {
            Map<String, Object> attribs = new LinkedHashMap<>();
            for (Map.Entry<EventAttribute, Object> attrib : profiler.getAttribs().entrySet()) {
                attribs.put(attrib.getKey().name, attrib.getValue());
            }
            if (client.sendTimingProfiler(brokeringEndpoint, profiler.getActionId(),
                    profiler.getClass().getSimpleName(), attribs, profiler.toMap())) {
                return;
            }
            log.debug("Could not send the launch timing of {} to {}, publishing it here", profiler.getActionId(),
                    brokeringEndpoint);
        }
        TimingProfilerManager.getInstance().publish(profiler.getEventType(), profiler.getAttribs(), profiler);
    }

    private void completeExpired() {
        long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(EXPIRY_MINUTES);
        List<LaunchTimingProfiler> expired = new ArrayList<>();
        for (Timing timing : timings.values()) {
            if (timing.added < oldest && !expired.contains(timing.profiler)) {
                expired.add(timing.profiler);
            }
        }
        for (LaunchTimingProfiler profiler : expired) {
            log.debug("Launch timing of {} expired", profiler.getActionId());
            complete(profiler);
        }
    }
}
