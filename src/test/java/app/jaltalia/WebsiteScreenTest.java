/*
 * Tests Website205597, an activity that shows a bundled HTML page in a WebView. It covers loading
 * the page from assets, reloading, the progress indicator on the refresh menu item, how links,
 * other schemes and downloads are routed, the about dialog, home navigation, and the navigation
 * list that opens sibling screens. Each test builds a fresh activity with open and drives the
 * WebView callbacks through Robolectric shadows, since nothing is really loaded.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {
    private static final String INDEX = "file:///android_asset/Website205597/index.html";

    private Website205597 open() {
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(Website205597.class).setup().get();
    }

    @Test
    public void pageLoadsFromItsAsset() throws Exception {
        Website205597 activity = open();
        // The page is loaded during setup; the test reads the webView field directly.
        assertEquals(INDEX, shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("Website205597/index.html")) {
            // Checks that the asset exists and is not empty.
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void refreshReloads() {
        Website205597 activity = open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void progressShowsWhileLoadingAndStopsAtTheEnd() {
        Website205597 activity = open();
        // The test builds its own menu and hands it to onCreatePanelMenu, so it holds the refresh
        // item whose action view the activity changes.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        WebView webView = activity.webView;

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        // While progress is below 100, the refresh item has an action view; at 100 it is removed
        // and progressVisible becomes false.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertFalse(activity.progressVisible);
    }

    @Test
    public void errorStopsTheProgress() {
        Website205597 activity = open();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        WebView webView = activity.webView;

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://example.invalid/");
        // The error clears the indicator even though progress never reached 100.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertFalse(activity.progressVisible);
    }

    @Test
    public void linkLoadsInTheWebViewAndBackReturns() {
        Website205597 activity = open();
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        String more = "file:///android_asset/Website205597/more.html";
        // History is seeded by hand because the shadow WebView does not navigate; after more.html
        // is pushed, back should return to INDEX.
        shadow.pushEntryToHistory(INDEX);

        // false lets the WebView load the link itself, so no activity is started.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, more));
        shadow.pushEntryToHistory(more);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The back key is consumed by going back in the WebView, and the activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(INDEX, webView.getOriginalUrl());
        assertFalse(webView.canGoBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mailtoGoesToAnotherApp() {
        Website205597 activity = open();
        WebView webView = activity.webView;

        // true means the activity handled the URL itself, by starting ACTION_VIEW with it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:info@example.com", intent.getDataString());
    }

    @Test
    public void schemeNoAppTakesIsSwallowed() {
        Website205597 activity = open();
        WebView webView = activity.webView;
        // checkActivities(true) makes starting an activity that nothing resolves throw; with no
        // app for tel:, the activity still returns true and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadGoesToAnotherApp() {
        Website205597 activity = open();
        String url = "http://example.com/guide.pdf";

        // The mimetype argument becomes the intent's type.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void aboutShowsTheAboutDialogAndHomeOpensTheLauncher() {
        Website205597 activity = open();
        shadowOf(activity).clickMenuItem(R.id.about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio40889.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes the start reuse an existing instance in the back stack.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void spinnerOpensTheOtherScreensWithTheirOwnPages() {
        Website205597 activity = open();
        Class<?>[] screens = {Website205598.class, Website205599.class, Website205600.class};
        for (int i = 0; i < screens.length; i++) {
            // Navigation positions 7, 8 and 9 open the three sibling screens in order.
            activity.getSupportActionBar().setSelectedNavigationItem(7 + i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            WebView webView = (WebView) screen.findViewById(R.id.webView1);
            assertEquals("file:///android_asset/" + screens[i].getSimpleName() + "/index.html",
                    shadowOf(webView).getLastLoadedUrl());
        }
    }
}
