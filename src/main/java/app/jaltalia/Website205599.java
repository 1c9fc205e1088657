/*
 * Shows one web page in a WebView inside an ActionBarSherlock activity, with a navigation spinner,
 * ad hooks and an options menu. onCreate builds the view and chooses what to load: an asset page
 * named by the intent, the saved WebView history, or the default URL resource. The WebView is kept
 * in a field that the menu, key and lifecycle callbacks all reuse. refreshItem is set only once
 * the menu is inflated, so the progress helpers do nothing before then. Each lifecycle stage
 * pauses or resumes the WebView and cookie syncing and is passed on to AdController.
 */
package app.jaltalia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Website205599 extends SherlockActivity {
	
	private int 			spareIndex 		= -1;
	int 					themeIndex 		= -1;
	private MenuItem 		refreshItem;
	boolean					progressVisible = false;
	boolean					debugFlag 		= false;
	boolean					geolocationEnabled = false;

	/**
	 * Drives all four zoom and viewport settings in onCreate; at false the page gets no zoom
	 * controls, no pinch zoom and no wide viewport.
	 */
	private boolean			zoomEnabled		= false;
	
	WebView 				webView;
	
	// calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String name)
	{
		if (webView == null)
			return;
		try {
			// getMethod finds only public methods, so a WebView without a public no-argument
			// method of this name throws NoSuchMethodException and the call is skipped. An
			// exception thrown inside the method arrives wrapped in InvocationTargetException and
			// is dropped as well.
			WebView.class.getMethod(name).invoke(webView);
		} 
		catch(NoSuchMethodException ex){ 
		 	// ignored
		}
		catch ( IllegalAccessException iaex ) {
			// ignored
		}
		catch ( InvocationTargetException ite ) {
			// ignored
		}
	}

	/**
	 * Swaps the refresh icon for the indeterminate progress layout; while refreshItem is still
	 * null this does nothing.
	 */
	protected final void startProgress() {
		if (refreshItem != null)
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	protected final void stopProgress() {
 		if (refreshItem != null)
        	refreshItem.setActionView(null);
	}
	
	@Override
	public void onBackPressed()
	{
		AdController.onActivityBackPressed(this);
		super.onBackPressed();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.website205599);
		
		// themeIndex starts at -1, so a new instance looks its index up once here, and onStart
		// reuses it.
		if (themeIndex == -1) {
			// Navigation
			themeIndex = NavigationHelper.getActivityIndex(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			NavigationHelper.configureActionBar(ab, false);
			NavigationHelper.setupNavigationSpinner(ab, themeIndex);
		}

	    // createInstance has to run before onPause and onResume call getInstance.
	    CookieSyncManager.createInstance(this);
	    webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new SiteChromeClient205599(this, (byte) 0));

		if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);			
		}

		webView.setWebViewClient(new SiteWebViewClient205599(this, (byte) 0));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; for a package named app.jaltalia it becomes
		// /data/data/app.jaltalia/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// ECLAIR_MR1 is API level 7, so plugins are switched on only from API 8 upward.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1)
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    webView.setDownloadListener(new SiteDownloadListener205599(this));
	    
	    String navPage = "";
	    
	    // check for navigation parameters
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("xq55.jaltalia.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")) {
			String myURL = "file:///android_asset/Website205599" + navPage;
	  		webView.loadUrl(myURL);
		}
		else
			if (savedInstanceState != null) {
	  			webView.restoreState(savedInstanceState);
			}
			else {
		  		webView.loadUrl(getString(R.string.Website205599_webview_content));
			}

	    AdController.setupAds(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
	    ActivityTracker2.onCreated(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id)
		{
			// Id 0 gets the about dialog; any other id goes to the default handling.
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();    	
    	inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);        

        refreshItem = menu.findItem(R.id.refresh);
        if (progressVisible) startProgress();

        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		AdController.onActivityDestroy(this);
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no earlier page does
        // the key reach the default handling, which ends in onBackPressed and its ad hook.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
            	if (webView != null)
            		webView.reload();
            	break;
            default:
        		// Other items go to NavigationHelper first and reach the superclass only if it
        		// returns false; otherwise result stays true.
        		if (!NavigationHelper.handleMenuItem(this, item)) {
        			result = super.onOptionsItemSelected(item);
        		}
        		break;
        }
        return result;
    }	

	@Override
	protected void onPause() {
		AdController.onSessionPause();
		AdController.onActivityPause(this);
		super.onPause();

		// The WebView is paused after super.onPause, and cookie syncing stops while the activity
		// is in the background; onResume undoes both in reverse.
		invokeWebViewMethod("onPause");    	
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	    invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
	    AdController.onActivityResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		AdController.onSessionStart();

		ActionBar ab = getSupportActionBar();
		// Runs on every start, so the spinner shows this activity's entry again after coming back
		// from another screen.
		NavigationHelper.selectNavigationItem(ab, themeIndex);
	}

	@Override
	protected void onStop()
	{
		super.onStop();		
		AdController.onSessionStop();
	}
}
