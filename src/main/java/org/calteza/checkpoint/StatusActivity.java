/*
 * Shows an app status page in a WebView: the app version, rider registration counts, and a table
 * of checkin counts per checkpoint from the local database beside counts from a cloud snapshot. On
 * each resume, displayStatus either asks Requester for the snapshot asynchronously (when online)
 * or goes straight to the offline path. Both paths end in displayStatusWithSnapshot, which
 * rebuilds the page lines in a ComparingArray and renders them as HTML. ComparingArray keeps the
 * previous render, so lines whose text changed are drawn in the status_changed color. Buttons
 * inside the page call back into the activity through the JavaCode bridge.
 */
package org.calteza.checkpoint;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as Requester's callback, so the snapshot requested in displayStatus arrives later in
 * processResponse.
 */
public class StatusActivity extends BaseActivity implements Requester.RequesterCallback
{
	public static final int STATUS_TIMEOUT = 5000;		// timeout for read from cloud, in ms
	
	/**
	 * Shared formatter for the rider list timestamp: unpadded day, abbreviated month name,
	 * four-digit year, then 12-hour time with an AM/PM marker.
	 */
	static DateFormat dateAndTimeFormat = new SimpleDateFormat("d-MMM-yyyy h:mm a");
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("Checkpoint", "Status.onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setupActionBar();
        
        // Resolved once here, before any render; writeHtmlToWebView only uses the "#rrggbb" string
        // derived from it.
        mChangedColor = getResources().getColor(R.color.status_changed);
        mChangedColorName = makeColorString(mChangedColor);
        
        initJavascriptInterface();
    }
    
    // Get reference to webview and initialize it
    // 
    public void initJavascriptInterface()
    {
    	View view = findViewById(R.id.status_webview);
    	
    	// instanceof is already false for null. If the view is not a WebView, no bridge is
    	// registered and the page buttons do nothing.
    	if ((view != null) && (view instanceof WebView))
    	{
    		WebView webview = (WebView) view;
    		webview.getSettings().setJavaScriptEnabled(true);
    		// The name "JavaCode" must match the object named in the ONCLICK handlers built in
    		// createStatusText.
    		webview.addJavascriptInterface(new JavaCode(), "JavaCode");
    	}
    }
    
    // Make sure to use # sign
    // 
    private String makeColorString(int color)
    {
    	// The int carries alpha in its top byte, so only the last six hex digits are kept. For
    	// example, 0xFFCC0000 gives "000000ffcc0000", which is cut to "cc0000". Padding covers
    	// small values: 0xFF gives "0000ff".
    	String result = "000000" + Integer.toHexString(color);
    	result = result.substring(result.length() - 6);
    	return "#" + result;
    }

    /**
     * Modifies the options menu to delete this item
     */
    @Override
    protected void modifyOptionsMenu(Menu menu)
    {
        super.modifyOptionsMenu(menu);
        menu.removeItem(R.id.action_status);
    }
    
    /**
     * Called when this activity is resumed
     */
    @Override
    public void onResume()
    {
        Log.d("Checkpoint", "Status.onResume()");
        
        // Rendering on every resume means the highlight compares against the last time this screen
        // was shown.
        displayStatus();
        
        super.onResume();
    }
    
    /**
     * Display current rider registrations, refresh data if possible
     */
    protected void displayStatus()
    {
    	// Offline, every cloud cell shows "N/A".
    	if (! Util.isInternetConnection(this))
    	{
    		displayStatusWithSnapshot(null);	// refresh isn't possible
    	}
    	else
    	{
    		// request cloud snapshot, showing a progress message meanwhile
    		//
    		Requester req = new Requester(this);
    		FbHttpRequestPerformer performer = new FbHttpRequestPerformer();
    		req.doRequest(null, performer, this, "Obtaining status ...", true, STATUS_TIMEOUT);
    	}
    }
    
    /**
     * Completes the asynch processing of display status
     */
    @Override
    public void processResponse(Object data, Exception ex, boolean cancelled)
    {
	    CloudSnapshot snapshot = null;
	    
	    // Null or non-snapshot data counts as no cloud data. The ex argument is not read, so an
	    // error looks the same as an empty result.
	    if ((data != null) && (data instanceof CloudSnapshot))
	    {
	    	snapshot = (CloudSnapshot) data;
	    }
    	
    	// A cancelled request discards any data that did arrive.
    	if (cancelled) snapshot = null;
    	
    	displayStatusWithSnapshot(snapshot);    	
    }
    
    /**
     * Completing display of status
     */
    protected void displayStatusWithSnapshot(CloudSnapshot snapshot)
    {
    	if (snapshot == null)
    		Log.d("Checkpoint", "No cloud data available for Status screen");
    	
    	// Created once and reused for the activity's lifetime; this is what lets each render
    	// compare with the one before it.
    	if (mTextToDisplay == null)
    		mTextToDisplay = new ComparingArray();
    	
    	createStatusText(mTextToDisplay, snapshot);

    	writeHtmlToWebView(mTextToDisplay);
    }
    
    /**
     * Writes current text array to the web view
     */
    protected void writeHtmlToWebView(ComparingArray text)
    {
    	WebView wv = findViewById(R.id.status_webview);
    	
    	StringBuilder sb = new StringBuilder();
    	
    	for (int i=0; i < text.numLines(); i++)
    	{
    		String s = text.get(i);
    		String sold = text.getOld(i);
    		
    		// On the first render, or for lines beyond the old list's length, getOld is null and
    		// nothing is highlighted.
    		boolean changed = (sold != null) && (! s.equals(sold));
    		
    		if (changed)
    			sb.append("<FONT COLOR='" + mChangedColorName + "'>");
    		
    		sb.append(s);
    		
    		if (changed)
    			sb.append("</FONT>");
    		
    		// Lines starting with '<' (markup) get no break. Plain text lines, including the bare
    		// count cells inside the table, are followed by <BR>.
    		if (! hasHtmlTag(s))
    			sb.append("<BR>");   		
    	}
    	
    	// The escaping below must replace '%' before '#'. In the other order each '#' would become
    	// "%23" and then its '%' would become "%25", giving "%2523".
    	String html = sb.toString();
    	
    	// loadData reads its data as a URL, where '#' would end the page and '%' starts an escape
    	wv.loadData(html.replace("%", "%25").replace("#", "%23"), "text/html", null);
    }
    
    /**
     * Checks whether current line of text starts with HTML tag
     */
    private boolean hasHtmlTag(String line)
    {
    	// Null and empty lines count as plain text, so the caller still appends <BR> after them.
    	if (line == null) return false;
    	if (line.length() == 0) return false;
    	
    	return line.charAt(0) == '<';
    }

    /**
     * Creates status text strings and places them in text array
     */
    protected void createStatusText(ComparingArray text, CloudSnapshot snapshot)
    {
    	// Must run first: it moves the last render to the old list and creates the current list,
    	// which is null before the first clear.
    	text.clear();
    	
        RiderDatabase database = getRiderDatabase();

        try
        {
        	// getPackageInfo throws NameNotFoundException if the package lookup fails; the catch
        	// below adds a fallback line instead.
        	PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            
        	text.add("Checkpoint app: version " + pi.versionName + ", build " + pi.versionCode);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
        	text.add("Checkpoint app - error getting app version info");
        }
        
        text.add("<HR>");
        text.add("<FORM><BUTTON TYPE='button' STYLE='font-size: 120%; font-weight: bold'  ONCLICK='JavaCode.reloadRiders();'>" + getString(R.string.button_reload_reg) + "</BUTTON></FORM>");   
        
        Date urt = Util.getRiderListUpdateTimestamp(this);
        if (urt != null)
        	text.add("Rider list updated as of " + dateAndTimeFormat.format(urt));
        
        int nr = database.getRegistrationCount();
        
        text.add("Number of registered riders: " + nr);
        // Comparison is by line index, so when this line appears or disappears (zero versus
        // nonzero riders), every later line shifts and is highlighted as changed.
        if (nr > 0)
        	text.add("Highest rider number: " + database.getHighestRiderNumber());
        
        text.add("<HR>");
        text.add("<FORM><BUTTON TYPE='button' STYLE='font-size: 120%; font-weight: bold'  ONCLICK='JavaCode.refreshCheckinData();'>" + getString(R.string.button_refresh_status) + "</BUTTON></FORM>");
        
        Date now = new Date();
        text.add("Status as of " + Util.displayTimeFormat.format(now));
            
        text.add("<TABLE CELLSPACING='10'>");
        text.add("<TR><TD></TD><TD><B>Local</B></TD><TD><B>Misc</B></TD><TD><B>In cloud</B></TD></TR>");
        
        String n_dns = "N/A";
        String n_dnf = "N/A";
        String n_total = "N/A";
        
        // Cloud figures are used only when the snapshot is non-null and reports available();
        // otherwise every cloud cell stays "N/A".
        boolean have_snapshot = (snapshot != null) && snapshot.available();
        
        String[] chk_names = this.getResources().getStringArray(R.array.checkpoint_short_names);
        
        // chk_names is indexed by i, so the resource array needs at least getNumCheckpoints
        // entries.
        for (int i = 0; i < Util.getNumCheckpoints(this); i++)
        {
        	String cp_name = chk_names[i];
        	int local = database.getCheckinCount(i);
        	int local_misc = database.getCheckpointMiscCount(i);
        	
        	String cloud = "N/A";
        	
        	if (have_snapshot)
        	{
        		cloud = Integer.toString(snapshot.checkpointCount(i));
        	}
        	
        	// Each row is split into separate lines so that every count is its own line. A change
        	// such as a local count going from 12 to 13 then wraps just "13" in the highlight
        	// color.
        	text.add("<TR><TD><B>" + cp_name + "&nbsp;&nbsp;&nbsp;&nbsp;</B></TD><TD>");
        	text.add(Integer.toString(local));
        	text.add("</TD><TD>");
        	text.add(Integer.toString(local_misc));
        	text.add("</TD><TD>");
        	text.add(cloud);
        	text.add("</TD></TR>");
        }
        
    	if (have_snapshot)
    	{
    		n_dns = Integer.toString(snapshot.numDNS());
    	}
    	
    	// DNS and DNF have no misc count, so that column shows "-".
    	text.add("<TR><TD><B>DNS</B></TD><TD>" + database.getNumDNS() + "</TD><TD>-</TD><TD>" + n_dns + "</TD></TR>");
    	
    	if (have_snapshot)
    	{
    		n_dnf = Integer.toString(snapshot.numDNF());
    	}
    	
    	text.add("<TR><TD><B>DNF</B></TD><TD>" + database.getNumDNF() + "</TD><TD>-</TD><TD>" + n_dnf + "</TD></TR>");
    	
        int local_total = database.getTotalCheckinCount();
        int misc_total = database.getTotalMiscCount();
        
        if (have_snapshot)
        	n_total = Integer.toString(snapshot.numCheckins());
        
        text.add("<TR><TD><B>Total</B></TD><TD>");
        text.add(Integer.toString(local_total));
        text.add("</TD><TD>");
        text.add(Integer.toString(misc_total));
    	text.add("</TD><TD>");
    	text.add(n_total);
    	text.add("</TD></TR>");
    	
        text.add("</TABLE>");
    }
    
    
    /**
     * Shows the counts again; the previous render is kept, so changed lines are highlighted
     */
    @Override
    public void refreshData()
    {
    	displayStatus();
    }
    
    /**
     * Pushed from UI
     */
    public void onRefreshStatus(View button)
    {
    	// The single View parameter lets a layout onClick attribute bind to this method.
    	refreshData();
    }
    
    /**
     * Implements the (helper) JavaCode class for WebView JavascriptInterface extension
     */
    public class JavaCode
    {
    	@JavascriptInterface
    	public void reloadRiders()
    	{
    		reloadRiderRegistrations();
    	}
    	
    	@JavascriptInterface
    	public void refreshCheckinData()
    	{
    		// JavascriptInterface methods are called on a WebView background thread, so the
    		// refresh, which touches views, is posted to the UI thread.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run()
    			{
    				refreshData();
    			}
    		});
    	}
    	
    	@Override
    	@JavascriptInterface
    	public String toString()
    	{
    		// Annotated so JavaScript can call it too; it returns the fixed bridge name.
    		return "JavaCode";
    	}
    }
    
    
    /**
     * Save previous and current snapshot of page data for comparison in display
     */
    protected class ComparingArray
    {
    	/**
    	 * Lines of the previous render; null until clear has run twice.
    	 */
    	List<String>mPreviousText = null;
    	List<String>mCurrentText = null;
    	
    	ComparingArray() { }
    	
    	/**
    	 * numLines, get and add need clear to have run at least once, because mCurrentText starts
    	 * null.
    	 */
    	public int numLines()
    	{
    		return mCurrentText.size();
    	}
    	
    	public String get(int idx)
    	{
    		return mCurrentText.get(idx);
    	}
    	
    	/**
    	 * Returns null when there is no previous render or it had fewer lines; the caller treats
    	 * null as unchanged.
    	 */
    	public String getOld(int idx)
    	{
    		if (mPreviousText == null) return null;
    		if (idx >= mPreviousText.size()) return null;
    		return mPreviousText.get(idx);
    	}
    	
    	public void clear()
    	{
    		// The old current list becomes the previous list as is, and new lines go into a fresh
    		// list, so the two renders never share a list.
    		mPreviousText = mCurrentText;
    		mCurrentText = new ArrayList<String>();
    	}
    	
    	public void add(String text)
    	{
    		mCurrentText.add(text);
    	}
    }
    
    // Instance variables
    //
    private ComparingArray mTextToDisplay = null;
    /**
     * Highlight color from resources; only its string form below is used in the HTML.
     */
    public int mChangedColor;
    public String mChangedColorName;

	/**
	 * Names the help page for this screen.
	 */
	@Override
	public String getHelpFileName()
	{
		return "status.html";
	}

}
