/*
 * Decides, for each link the WebView follows inside the Website205600 activity, whether the view
 * loads it or another app gets it, and clears the activity's progress state when a load fails.
 */
package app.jaltalia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http, https and file pages in the WebView, hands other schemes to other apps and stops
 * the progress on errors.
 */
final class SiteWebViewClient205600 extends WebViewClient {
    final Website205600 activity;

    SiteWebViewClient205600(Website205600 site, byte tag) {
        this.activity = site;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // Returning false lets the WebView load the page itself; the check ignores case, so an
        // HTTPS link in capitals stays in the view too.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme))
            return false;
        // Any other scheme, including none at all, since a null scheme equals no name, goes out as
        // ACTION_VIEW; true is returned even when no app takes it, so the WebView never loads it.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app takes this scheme
        }
        return true;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Sets the flag first, in the same order onProgressChanged uses, so progressVisible is
        // already false when stopProgress runs.
        activity.progressVisible = false;
        activity.stopProgress();
    }
}
