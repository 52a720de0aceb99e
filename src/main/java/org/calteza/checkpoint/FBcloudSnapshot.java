/*
 * Wraps a JSON array of checkin records and answers the CloudSnapshot counting queries by scanning
 * it. A null array stands for "no data": available() then returns false and every count returns 0.
 * Each count walks the whole array on every call, with nothing cached, so repeated calls cost one
 * pass each.
 */
package org.calteza.checkpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBcloudSnapshot implements CloudSnapshot {

    /**
     * Null when no data was obtained; every method checks this before touching the array.
     */
    protected JSONArray mCheckinData;

    public FBcloudSnapshot(JSONArray JSON) {
        mCheckinData = JSON;
    }

    @Override
    public int numCheckins() {
        if ( mCheckinData == null )
            return 0;
        return mCheckinData.length();
    }

    // the DNS/DNF/checkpoint counts are computed by scanning the checkin data;
    // malformed entries are skipped

    @Override
    public int numDNS() {
        if ( mCheckinData == null )
            return 0;
        int nDNS = 0;
        for ( int i = 0; i < mCheckinData.length(); i++ ) {
            try {
                JSONObject object = mCheckinData.getJSONObject(i);
                // The "status" comparison is exact and case-sensitive, so "dns" would not be
                // counted.
                if ( object.getString("status").equals("DNS") )
                    nDNS++;
            }
            catch ( JSONException e ) {
                continue;
            }
        }

        return nDNS;
    }

    @Override
    public int numDNF() {
        if ( mCheckinData == null )
            return 0;
        int nDNF = 0;
        for ( int i = 0; i < mCheckinData.length(); i++ ) {
            try {
                JSONObject object = mCheckinData.getJSONObject(i);
                // Same scan as numDNS, but matching the status "DNF".
                if ( object.getString("status").equals("DNF") )
                    nDNF++;
            }
            catch ( JSONException e ) {
                continue;
            }
        }

        return nDNF;
    }

    @Override
    public int checkpointCount(int checkpoint) {
        if ( mCheckinData == null )
            return 0;
        int count = 0;
        for ( int i = 0; i < mCheckinData.length(); i++ ) {
            try {
                JSONObject object = mCheckinData.getJSONObject(i);
                // Only "OK" entries at the requested checkpoint count: for {checkpoint 2, OK},
                // {checkpoint 2, DNF} and {checkpoint 3, OK}, checkpointCount(2) returns 1.
                if ( (object.getInt("checkpoint") == checkpoint) && object.getString("status").equals("OK") )
                    count++;
            }
            catch ( JSONException e ) {
                continue;
            }
        }

        return count;
    }

    @Override
    public boolean available() {
        return mCheckinData != null;
    }
}
