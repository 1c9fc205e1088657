/*
 * Connects a WebView's page-load progress and geolocation prompts to the Website205600 activity it
 * was built with; the activity owns the progressVisible flag and the start and stop calls.
 */
package app.jaltalia;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the action bar progress while a page loads and answers geolocation prompts.
 */
final class SiteChromeClient205600 extends WebChromeClient {
    final Website205600 activity;

    SiteChromeClient205600(Website205600 site, byte tag) {
        this.activity = site;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Progress runs from 0 to 100, so any value below 100, e.g. 42, keeps the indicator
        // running and 100 stops it.
        activity.progressVisible = newProgress < 100;
        if (activity.progressVisible)
            activity.startProgress();
        else
            activity.stopProgress();
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants or denies as the activity's geolocationEnabled says; the false last argument
        // means WebView does not keep the answer for later prompts.
        callback.invoke(origin, activity.geolocationEnabled, false);
    }
}
