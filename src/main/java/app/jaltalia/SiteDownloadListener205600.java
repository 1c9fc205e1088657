/*
 * Turns each WebView download into an ACTION_VIEW intent for its URL, started from the
 * Website205600 activity, so whichever installed app claims that URL and type does the download.
 */
package app.jaltalia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download to another app.
 */
final class SiteDownloadListener205600 implements DownloadListener {
    final Website205600 activity;

    SiteDownloadListener205600(Website205600 site) {
        this.activity = site;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or empty mimetype leaves the intent's type unset, so apps are matched on the URL
        // alone rather than on a blank type.
        if (mimetype == null || mimetype.length() == 0)
            intent.setData(Uri.parse(url));
        else
            intent.setDataAndType(Uri.parse(url), mimetype);
        // With no matching app the download is dropped and nothing is reported back to the page.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app takes this download
        }
    }
}
