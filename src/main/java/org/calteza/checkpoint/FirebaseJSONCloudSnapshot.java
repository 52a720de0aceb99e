package org.calteza.checkpoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The cloud's check-ins as its JSON object keyed by cloud ID, counted as FBcloudSnapshot counts
 * them. An empty object is an available snapshot of 0.
 */
public class FirebaseJSONCloudSnapshot extends FBcloudSnapshot {

    public FirebaseJSONCloudSnapshot(JSONObject checkins) {
        super(valuesOf(checkins));
    }

    private static JSONArray valuesOf(JSONObject checkins) {
        JSONArray values = new JSONArray();
        Iterator<String> cloudIDs = checkins.keys();
        while ( cloudIDs.hasNext() )
            values.put(checkins.opt(cloudIDs.next()));
        return values;
    }
}
