package org.calteza.checkpoint;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * This is the fragment which displays the alpha keypad and the partial match list.
 */
public class AlphaKeypadFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String KEY_CONFIRM_SELECTION = "confirmSelection";
    public static final String KEY_ONLY_SHOW_MISSING_RIDERS = "onlyShowMissingRiders";

    private static final String TAG = "Checkpoint";

    /**
     * Every id here gets this fragment as its click listener. enableAlphaKeys treats each id
     * except kp_backspace as a letter key whose text is appended to the prefix, so any new
     * non-letter key must be skipped there too.
     */
    private static final int[] buttonIds = new int[] {
            R.id.kp_a, R.id.kp_b, R.id.kp_c, R.id.kp_d, R.id.kp_e, R.id.kp_f,
            R.id.kp_g, R.id.kp_h, R.id.kp_i, R.id.kp_j, R.id.kp_k, R.id.kp_l, R.id.kp_m,
            R.id.kp_n, R.id.kp_o, R.id.kp_p, R.id.kp_q, R.id.kp_r, R.id.kp_s, R.id.kp_t,
            R.id.kp_u, R.id.kp_v, R.id.kp_w, R.id.kp_x, R.id.kp_y, R.id.kp_z, R.id.kp_backspace
    };

    // Current value of the alpha characters we have entered so far.
    protected String mStartsWith = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "AKF.onCreate" + (savedInstanceState != null));
        // The typed prefix is restored before super.onCreate, under the same resource key
        // onSaveInstanceState writes. The "" default keeps the prefix non-null when the key is
        // absent.
        if (savedInstanceState != null) {
            setStartsWith(savedInstanceState.getString(getResultBundleKey(), ""));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "Alpha keypad fragment onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_alpha_keypad, container, false);

        // Set listeners on all the buttons
        for (int buttonId : buttonIds) {
            View button = rootView.findViewById(buttonId);
            button.setOnClickListener(this);
        }

        // Hide the speech button if speech recognition has been disabled in the preferences.
        boolean speechRecognition = ((BaseActivity) getActivity()).prefSpeechRecognition();
        rootView.findViewById(R.id.use_speech)
                .setVisibility(speechRecognition ? View.VISIBLE : View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        displayStartsWith();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "AKF.onSaveInstanceState");
        // This must use the same key that onCreate reads, or the prefix is lost on recreation.
        savedInstanceState.putString(getResultBundleKey(), getStartsWith());
        super.onSaveInstanceState(savedInstanceState);
    }

    // Get the key used to store the current "starts with" value in a bundle.
    protected String getResultBundleKey() {
        return getResources().getString(R.string.keypad_bundle_key_result);
    }

    public void refresh() {
        Log.d(TAG, "AlphaKeypadFragment.refresh");
        displayStartsWith();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "NKF.onClick on " + view.getId());
        int viewId = view.getId();
        if (viewId == R.id.kp_backspace) {
            onBackspace();
        } else {
            // The appended letter is whatever text the pressed button displays, so button labels
            // must match the letters the database match queries expect.
            TextView clickedButton = getActivity().findViewById(viewId);
            String label = clickedButton.getText().toString();
            setStartsWith(getStartsWith() + label);
        }
        displayStartsWith();
    }

    protected void displayStartsWith() {
        String startsWith = getStartsWith();

        // Display the string and set the accessibility description
        TextView result = getActivity().findViewById(R.id.alpha_result);
        result.setText(startsWith);
        // The spoken description is the resource text followed by the spaced letters, e.g. prefix
        // "AB" gives the description plus " A B", and an empty prefix gives the description plus "
        // none".
        String contentDescription = getResources().getString(R.string.desc_alpha_result)
                + separateLetters(startsWith);
        result.setContentDescription(contentDescription);

        // Update the match list and activate/inactivate the appropriate letter buttons.
        int matches = updateMatchList(onlyShowMissingRiders());
        enableAlphaKeys(onlyShowMissingRiders());

        // If the "starts with" string is not empty, announce the partial string and matches.
        if (startsWith.length() > 0) {
            String specialPhrase = contentDescription;
            // The count is appended directly after the letters. 0 matches adds nothing, 1 adds "1
            // rider" and 3 adds "3 riders".
            if (matches > 0)
                if (matches > 1)
                    specialPhrase += matches + " riders";
                else
                    specialPhrase += matches + " rider";
            result.announceForAccessibility(specialPhrase);
        }

    }

    // Put a space between each letter so accessibility services will not speak them as a word.
    // It also makes it look better.
    public String separateLetters(String input) {
        // Null and empty input both give " none". The leading space matches the space put before
        // each letter, e.g. "ABC" gives " A B C", so callers can concatenate without a separator.
        if (input == null || input.length() == 0)
            return " none";
        String result = "";
        for (int i = 0; i < input.length(); i++)
            result += " " + input.substring(i, i + 1);
        return result;
    }

    // Backspace key pressed - remove the last character.
    protected void onBackspace() {
        int length = getStartsWith().length();
        // Backspace on an empty prefix does nothing.
        if (length > 0) {
            setStartsWith(getStartsWith().substring(0, length - 1));
        }
    }

    protected int getCheckpointNumber() {
        return ((BaseActivity) getActivity()).getCheckpointNumber();
    }

    // Show the list of matching riders
    // Parameter missing_riders_only determines whether we're only listing riders who have not
    // passed the current checkpoint.
    public int updateMatchList(boolean missing_riders_only) {
        Log.d(TAG, "updateMatchList");
        RiderDatabase riderDatabase = getRiderDatabase();

        BaseAdapter adapter;
        int matches = 0;
        // An empty prefix runs no query, shows an empty list and reports 0 matches.
        if (getStartsWith().length() > 0) {
            Cursor alphaCursor;
            if (missing_riders_only) {
                alphaCursor = riderDatabase.getAlphaMatchCursorLimitedByCheckpoint(
                        getStartsWith(), getCheckpointNumber());
            } else {
                alphaCursor = riderDatabase.getAlphaMatchCursor(getStartsWith());
            }
            String[] from = new String[]{"RiderNumber", "FullNameReversed"};
            int[] to = new int[]{R.id.alpha_match_rider_num, R.id.alpha_match_rider_name};
            adapter = new AlphaListAdapter(getActivity(), R.layout.list_item_alpha_match,
                    alphaCursor, from, to);
            // The row count is returned so displayStartsWith can announce how many riders match.
            matches = alphaCursor.getCount();
        } else {
            adapter = new ArrayAdapter<String>(getActivity(), R.id.alpha_match_rider_name,
                    new String[0]);
        }

        ListView list = getActivity().findViewById(R.id.list_matches);
        Util.replaceListAdapter(list, adapter);
        // A new adapter is built on every call, so the whole list is rebuilt each time the prefix
        // changes.
        list.setOnItemClickListener(this);
        return matches;
    }

    // Enable or disable each letter button. A button is only enabled if the resulting "starts with"
    // string would find some matching riders.
    public void enableAlphaKeys(boolean missing_riders_only) {
        Log.d(TAG, "enableAlphaKeys");

        RiderDatabase riderDatabase = getRiderDatabase();

        View view = getView();
        String startsWith = getStartsWith();
        // This runs one count query per letter key for prefix plus letter. A key stays enabled
        // only if typing it would still match at least one rider. Each cursor is closed once it
        // has been counted.
        for (int i = 0; i < buttonIds.length; i++) {
            int id = buttonIds[i];
            // Backspace is never disabled, so the user can always shorten the prefix.
            if (id == R.id.kp_backspace)
                continue;

            // Look up the letter of the key.
            Button button = view.findViewById(id);
            String label = startsWith + button.getText().toString();

            // Change the sql used depending on whether we are looking at all riders or just those
            // which have not yet arrived.
            Cursor partialMatchCursor;
            if (missing_riders_only) {
                partialMatchCursor = riderDatabase.getSimpleAlphaMatchCursorLimitedByCheckpoint(
                        label, getCheckpointNumber());
            } else {
                partialMatchCursor = riderDatabase.getSimpleAlphaMatchCursor(label);
            }

            int count = partialMatchCursor.getCount();
            Log.d(TAG, "For '" + label + "' # =" + count);
            button.setEnabled(count > 0);
            partialMatchCursor.close();
        }
    }

    // This gets control when a name gets selected.
    // We retrieve the rider names and number from the list and pass them to the confirmation
    // dialog, if we are confirming selections, or directly to the calling activity if not.
    @Override
    public void onItemClick(AdapterView parent, View item, int pos, long id) {
        Log.d(TAG, "AK.onItemClick");
        TextView riderNumberTV = item.findViewById(R.id.alpha_match_rider_num);
        TextView riderNameTV = item.findViewById(R.id.alpha_match_rider_name);

        String riderNumberStr = riderNumberTV.getText().toString();
        String riderName = riderNameTV.getText().toString();
        Log.d(TAG, "Name: " + riderName + ", number: " + riderNumberStr);

        // The rider number comes from the text shown in the list row. Non-numeric text throws
        // NumberFormatException.
        int riderNumber = Integer.parseInt(riderNumberStr);
        selectRider(riderNumber, riderName);
    }

    // User has selected a rider ad we need to act on it.
    public void selectRider(int riderNumber, String riderName) {
        // If we are asking for the user to confirm the selection, put up a dialog.
        // Otherwise, just return the rider number to the calling activity.
        if (requireSelectionConfirmation()) {
            // The dialog captures the rider number now. Cancel only dismisses it and keeps the
            // current prefix.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.dialog_title_confirm);
            String dialogMessage = "Confirm selection of rider # " + riderNumber
                    + ": " + riderName;
            dialogBuilder.setMessage(dialogMessage);
            dialogBuilder.setPositiveButton(R.string.dialog_button_ok,
                    new AlphaSelectDialogListener(getActivity(), riderNumber));
            dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
            dialogBuilder.create().show();
        } else {
            returnRiderNumber(riderNumber);
        }
    }

    // Return true if we should ask the user to confirm their selection before returning the
    // rider number to the calling activity.
    // Default is true if not specified in the arguments.
    protected boolean requireSelectionConfirmation() {
        Bundle args = getArguments();
        // With no arguments at all, confirmation is required.
        if (args == null) {
            return true;
        }
        return args.getBoolean(KEY_CONFIRM_SELECTION, true);
    }

    // Return true if we should only consider riders whose check-in status is currently missing.
    // Default is false.
    protected boolean onlyShowMissingRiders() {
        Bundle args = getArguments();
        // With no arguments at all, every rider is considered, not only missing ones.
        if (args == null) {
            return false;
        }
        return args.getBoolean(KEY_ONLY_SHOW_MISSING_RIDERS, false);
    }

    // Report back the selected rider number to the calling activity.
    public void returnRiderNumber(int riderNumber) {
        Log.d(TAG, "AKP rider # " + riderNumber);
        // The host activity must implement DataEntryListener, or this cast throws
        // ClassCastException.
        DataEntryListener listeningActivity = (DataEntryListener) getActivity();
        listeningActivity.reportRiderNumber(riderNumber);
    }

    // Custom adapter for alpha matches list.
    // At the moment, it is only used to set the content description.
    public class AlphaListAdapter extends SimpleCursorAdapter {

        AlphaListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            // Flags 0 register no content observer and do no auto-requery, so the list only
            // changes when updateMatchList installs a new adapter.
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            // The superclass binds the row first, so the name view already holds this row's value
            // when it is read.
            super.bindView(view, context, cursor);
            TextView name = view.findViewById(R.id.alpha_match_rider_name);
            String contentDescription = name.getText().toString();
            view.setContentDescription(contentDescription);
        }
    }

    public RiderDatabase getRiderDatabase() {
        return RiderDatabase.getRiderDatabase(getActivity());
    }

    // Dialog listener for confirming the rider number selected from the match list.
    public class AlphaSelectDialogListener implements DialogInterface.OnClickListener {
        Context mContext;
        int mRiderNumber;

        public AlphaSelectDialogListener(Context context, int riderNumber) {
            mContext = context;
            mRiderNumber = riderNumber;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The number is reported before the prefix is cleared. The redraw is posted to the UI
            // thread.
            returnRiderNumber(mRiderNumber);

            // Clear the entry and refresh the display on the UI thread.
            setStartsWith("");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayStartsWith();
                }
            });
        }
    }

    public String getStartsWith() {
        return mStartsWith;
    }

    public void setStartsWith(String startsWith) {
        mStartsWith = startsWith;
    }
}
