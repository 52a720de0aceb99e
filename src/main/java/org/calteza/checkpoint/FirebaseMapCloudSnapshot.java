package org.calteza.checkpoint;

import java.util.Date;
import java.util.Map;

/**
 * The cloud's check-ins as a map from cloud ID to check-in, as the request performers of
 * FirebaseConnector give them.
 */
public class FirebaseMapCloudSnapshot {

    public interface CheckinCallback {
        void processCheckin(String cloudID, int checkpoint, int rider, String status, Date timestamp, String deviceID);
    }

    protected Map<String, Object> mCheckins;

    public FirebaseMapCloudSnapshot(Map<String, Object> checkins) {
        mCheckins = checkins;
    }

    // hands each check-in, with its cloud ID, to the callback; malformed ones are skipped
    @SuppressWarnings("unchecked")
    public void iterateCheckins(CheckinCallback callback) {
        for ( Map.Entry<String, Object> entry : mCheckins.entrySet() ) {
            if ( !(entry.getValue() instanceof Map) )
                continue;
            Map<String, Object> checkin = (Map<String, Object>) entry.getValue();
            Object rider = checkin.get("riderNumber");
            Object checkpoint = checkin.get("checkpoint");
            Object timestamp = checkin.get("timestamp");
            Object status = checkin.get("status");
            Object deviceID = checkin.get("deviceID");
            if ( !(rider instanceof Number && checkpoint instanceof Number
                    && timestamp instanceof Number && status instanceof String) )
                continue;
            callback.processCheckin(entry.getKey(), ((Number) checkpoint).intValue(), ((Number) rider).intValue(),
                    (String) status, new Date(((Number) timestamp).longValue()),
                    deviceID instanceof String ? (String) deviceID : null);
        }
    }
}
