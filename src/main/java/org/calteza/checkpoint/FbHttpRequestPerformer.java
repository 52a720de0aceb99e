/*
 * Fetches the "checkins" data from the cloud URL over HTTP, reads the whole body as text and turns
 * a JSON object into a FirebaseJSONCloudSnapshot. Every failure path yields null instead of an
 * exception. cancel() sets a flag that is reset when each request starts and checked only after
 * the body has been read.
 */
package org.calteza.checkpoint;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FbHttpRequestPerformer implements Requester.RequestPerformer {

    public static final String TAG = "Checkpoint";

    private boolean mCanceled = false;

    @Override
    public Object performRequest(Object dataToRequest) throws Exception {
        Object data = null;

        // Cleared here so that a cancel aimed at an earlier request does not suppress this one.
        mCanceled = false;

        try {
            // get URL content
            URL url = new URL(FirebaseConnector.getCloudURL("checkins"));
            URLConnection conn = url.openConnection();
            // A non-HTTP connection returns null before the connection is used.
            if ( !(conn instanceof HttpURLConnection) )
                return null;

            HttpURLConnection httpConn = (HttpURLConnection) conn;

            InputStream instr = null;
            try {
                instr = new BufferedInputStream(httpConn.getInputStream());
                String retval = readStream(instr);
                instr.close();

                // the body "null" stands for an empty database
                if ( retval.equals("null") ) {

                    // The literal body "null" gives a snapshot of an empty object, even if the
                    // request was canceled.
                    data = new FirebaseJSONCloudSnapshot(new JSONObject());
                }
                else if ( ! mCanceled ) {

                    // parse the body; only a JSON object is accepted
                    JSONTokener tokener = new JSONTokener(retval);
                    Object object = tokener.nextValue();

                    // A top-level JSON array or primitive is not accepted, so data stays null.
                    if (object instanceof JSONObject) {

                        data = new FirebaseJSONCloudSnapshot((JSONObject) object);
                    }
                }
            }
            finally {
                httpConn.disconnect();
            }   // kills the connection after we're done in either error or success flow
        }
        catch (Exception e) {
            // This catches exceptions from building the URL, connecting, reading and parsing
            // alike, so the caller receives null rather than an exception.
            Log.d(TAG, "Error getting FB data: " + e);
            data = null;
        }

        return data;
    }

    public String readStream (InputStream inputStream)
    {
        // The reader uses the platform's default charset.
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringBuilder builder = new StringBuilder();
        // 4 kB read buffer
        char[] buffer = new char[4 * (1 << 10)];
        int len;

        try {
            // A read error ends the loop quietly, so a partial body may be returned; if that fails
            // to parse, performRequest returns null.
            while ((len = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, len);
            }
        }
        catch ( Exception e ) {
            // no action at the moment
        }

        return builder.toString();
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Canceling FbHttpRequestPerformer");
        // Has no effect on a read already in progress; the flag only stops the body from being
        // parsed afterwards.
        mCanceled = true;
    }
}
