/*
 * Builds MessageClientHealthInfo objects from the shared MCHealth tracker. Each tracker object
 * there is named after a server and holds an MCStatus map whose keys join a prefix name and a
 * client ID with an underscore. getClientInfoFromTracker scans every tracker object for one
 * client, taking the deletion mark and that server's connect and disconnect times.
 * getAllMessageClientInfo repeats the scan for each client ID returned by MessageClientLDAPAccess.
 * The property bag form is empty.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.ldapcontextpool.MessageClientLDAPAccess;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.MessageClientPrefix;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MessageClient Monitor.
 */
public class MessageClientMonitor implements Monitor {

    private static final Logger log = Logger.getLogger(MessageClientMonitor.class);

    public static final String MC_HEALTH_TRACKER_NAME = "MCHealth";

    public static final String MC_STATUS = "MCStatus";

    private static final String UNDERSCORE = "_";

    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    
    private static final TrackerInstance mcHealthTracker = trackerManager.getTrackerInstance(MC_HEALTH_TRACKER_NAME);

    private static MessageClientHealthInfo getClientInfoFromTracker(String clientID){
        log.trace("getClientInfoFromTracker against clientID: {}",clientID);
        MessageClientHealthInfo clientInfo = new MessageClientHealthInfo(clientID);
        // For client "c1" the three keys are "MARKDELETE_c1", "CONNECT_c1" and "DISCONNECT_c1",
        // since name() yields the enum constant's name.
        String markedForDeleteKey = String.join(UNDERSCORE, MessageClientPrefix.MARKDELETE.name(), clientID);
        String connectKey = String.join(UNDERSCORE, MessageClientPrefix.CONNECT.name(), clientID);
        String disconnectKey = String.join(UNDERSCORE, MessageClientPrefix.DISCONNECT.name(), clientID);
        final Set<TrackerObject> trackerObjects = mcHealthTracker.getTrackerObjects();
        boolean markedForDelete = false;
        for(TrackerObject trackerObject : trackerObjects){
            String csName = trackerObject.getId();
            Map<String, String> data = trackerObject.getMap(MC_STATUS);
            if(null == data || data.isEmpty()){
                continue;
            }
            // The flag is set again for each object that has data, and stays true once any such
            // object has marked the client for deletion.
            markedForDelete = markedForDelete || data.containsKey(markedForDeleteKey);
            // Only reached for objects with data, so the flag stays null when no tracker object
            // has any MCStatus entries.
            clientInfo.setMarkedForDeletion(markedForDelete);

            // A server that holds only the deletion mark for this client adds no CSStatus record.
            if(!data.containsKey(connectKey) && !data.containsKey(disconnectKey)){
                continue;
            }

            // A missing time defaults to 0, so a server with a connect entry but no disconnect
            // entry counts as connected in getMessageClientStatus. A non-numeric value throws
            // NumberFormatException out of the method.
            long connectTime = Long.parseLong(data.getOrDefault(connectKey, "0"));
            long disconnectTime = Long.parseLong(data.getOrDefault(disconnectKey, "0"));
            MessageClientHealthInfo.CSStatus csStatus = new MessageClientHealthInfo.CSStatus(csName, connectTime, disconnectTime);
            clientInfo.addCSStatus(csStatus);
        }
        return clientInfo;
    }

    public static MessageClientHealthInfo getMessageClientInfo(String clientID){
        return getClientInfoFromTracker(clientID);
    }

    /**
     * Each client ID triggers a full scan of the tracker, so the cost grows with the number of
     * clients times the number of tracker objects.
     */
    public static List<MessageClientHealthInfo> getAllMessageClientInfo(){
        List<MessageClientHealthInfo> infoList = new ArrayList<>();
        List<String> clientIDs = MessageClientLDAPAccess.getAllValidMessageClientIDs();
        for(String clientID: clientIDs){
            infoList.add(getClientInfoFromTracker(clientID));
        }
        return infoList;
    }

    @Override
    public PropertyBag toPropertyBag() {
        return new PropertyBag();
    }
}
