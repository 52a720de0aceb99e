package org.calteza.checkpoint;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cloud database: a JSON tree reached over its REST interface, GET, PUT and DELETE on
 * <base>/<path>.json, with the body null for a missing node. The system property
 * checkpoint.cloud.url holds <base>. Check-ins lie under checkins/<cloudID>, riders under
 * riders/<cloudID>, and the rider list's update information under riders/updateInfo.
 */
public class FirebaseConnector {

    public static final String TAG = "Checkpoint";

    public static final String CLOUD_URL_PROPERTY = "checkpoint.cloud.url";
    public static final String DEFAULT_CLOUD_URL = "https://checkpoint-cloud.example/rides";

    protected static final int TIMEOUT = 10 * 1000;     // ms

    static String getCloudURL(String path) {
        return System.getProperty(CLOUD_URL_PROPERTY, DEFAULT_CLOUD_URL) + "/" + path + ".json";
    }

    /**
     * Returns the new check-in's cloud ID at once; the check-in is written under it off the
     * calling thread.
     */
    public static String insertCheckin(int riderNumber, int checkpoint, Date timestamp, String status, String deviceID) {
        String cloudID = UUID.randomUUID().toString();
        Map<String, Object> checkin = new HashMap<String, Object>();
        checkin.put("riderNumber", riderNumber);
        checkin.put("checkpoint", checkpoint);
        checkin.put("timestamp", timestamp.getTime());
        checkin.put("status", status);
        checkin.put("deviceID", deviceID);
        sendInBackground("PUT", "checkins/" + cloudID, new JSONObject(checkin).toString());
        return cloudID;
    }

    public static void deleteCheckin(String cloudID) {
        sendInBackground("DELETE", "checkins/" + cloudID, null);
    }

    // removes every check-in in the cloud and toasts the outcome
    public static void deleteAllCheckins(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                String message;
                try {
                    send("DELETE", "checkins", null);
                    message = "All check-ins were deleted from the cloud";
                } catch (IOException e) {
                    message = "Could not delete the check-ins in the cloud: " + e.getMessage();
                }
                activity.runOnUiThread(new Util.UIToast(activity, message));
            }
        }.start();
    }

    /**
     * Stores a check-in that came from the cloud in the local database under its cloud ID,
     * without sending it back. Returns whether it was new; a new one is notified.
     */
    public static boolean propagateCreatedCheckin(String cloudID, Activity activity, int riderNumber, int checkpoint,
                                                  Date timestamp, String status, String deviceID) {
        boolean inserted = RiderDatabase.getRiderDatabase(activity).insertAndOptionallyPropagateCheckin(
                riderNumber, checkpoint, timestamp, status, deviceID, false, cloudID);
        if ( inserted )
            NotificationCoalescer.queueNotification(activity.getApplicationContext(), cloudID);
        return inserted;
    }

    protected static void sendInBackground(final String method, final String path, final String body) {
        new Thread() {
            @Override
            public void run() {
                try {
                    send(method, path, body);
                } catch (IOException e) {
                    Log.e(TAG, method + " " + path + " failed: " + e);
                }
            }
        }.start();
    }

    protected static String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getCloudURL(path)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if ( body != null ) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            if ( code / 100 != 2 )
                throw new IOException("HTTP " + code + " from " + path);
            return new FbHttpRequestPerformer().readStream(connection.getInputStream());
        }
        finally {
            connection.disconnect();
        }
    }

    // the node at path as Maps, Strings and Numbers; an empty map for a missing node
    protected static Map<String, Object> readMap(String path) throws Exception {
        String body = send("GET", path, null).trim();
        if ( body.equals("null") )
            return new HashMap<String, Object>();
        return toMap(new JSONObject(body));
    }

    protected static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while ( keys.hasNext() ) {
            String key = keys.next();
            Object value = json.opt(key);
            if ( value instanceof JSONObject )
                value = toMap((JSONObject) value);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Reads one node and gives the callback its map; on failure the callback gets null data and
     * the exception (Requester's thread catches it).
     */
    protected static class NodeRequestPerformer implements Requester.RequestPerformerTakingCallback {
        protected final String mPath;

        protected NodeRequestPerformer(String path) {
            mPath = path;
        }

        @Override
        public void performRequest(Object request, Requester.RequesterCallback callback) throws Exception {
            callback.processResponse(readMap(mPath), null, false);
        }
    }

    public static class SnapshotRequestPerformer extends NodeRequestPerformer {
        public SnapshotRequestPerformer() {
            super("checkins");
        }
    }

    public static class RidersRequestPerformer extends NodeRequestPerformer {
        public RidersRequestPerformer() {
            super("riders");
        }
    }

    public static class UpdateInfoRequestPerformer extends NodeRequestPerformer {
        public UpdateInfoRequestPerformer() {
            super("riders/updateInfo");
        }
    }
}
