/*
 * Tests the launcher screen Audio40889 with Robolectric: setUp builds a fresh activity each time,
 * with a local HttpServer answering /feed.xml from the volatile feed field, which starts as an
 * empty channel so the list begins with two rows. Tests drive the screen through list clicks, the
 * control buttons, the seek bar listener, options menu items and onContextItemSelected, using
 * RoboMenu items whose group chooses the action and whose item id names the row. State meant to
 * outlive the screen, such as shuffle, repeat and the saved playlist, is checked by destroying the
 * controller and building a new activity. A test can replace feed before asking for a refresh to
 * see the list grow.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio40889Test {
    private AppHost host;
    /**
     * Kept so tests can pause, stop and destroy the first activity before building a new one.
     */
    private ActivityController<Audio40889> controller;
    private Audio40889 activity;
    private HttpServer server;
    private ProxySelector defaultSelector;
    /**
     * Volatile because the test thread replaces it and the server's handler thread reads it for
     * each request.
     */
    private volatile String feed = "<rss><channel></channel></rss>";

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // The exchange is closed explicitly after writing, which ends the response.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The feed row names the stand-in server at localhost:8089; route that to this server.
        defaultSelector = AppHost.routeStandIn(server);
        host = new AppHost();
        // setup() takes the activity through create, start and resume before host.run() is called.
        controller = Robolectric.buildActivity(Audio40889.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultSelector);
        server.stop(0);
    }

    /**
     * Measuring and laying out at 480 by 800 makes the ListView create its child views; getChildAt
     * then matches adapter positions only because the first row is at the top and the rows fit on
     * screen.
     */
    private String row(int position) {
        ListView list = activity.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Builds a single menu item rather than the real context menu; these tests put the row
     * position in the item id and the action in the group.
     */
    private void contextItem(int group, int position) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, "item"));
        host.run();
    }

    @Test
    public void tapPlaysTheTrackAndTheRowShowsIt() {
        assertEquals("Sunrise Chime", row(1));
        shadowOf(activity.getListView()).performItemClick(1);
        host.run();

        assertTrue(activity.audioService.isPlaying());
        assertEquals("Sunrise Chime", activity.audioService.getCurrentItem().getTitle());
        // A playing row gets a prefix before its title, so the same row reads differently before
        // and after the tap.
        assertEquals("\u25B6 Sunrise Chime", row(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Total time is shown as m:ss; this track reports two seconds.
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void aTrackThatCannotBePlayedLeavesItsMessage() {
        // Replaces the playlist with a single ASSET track, noon_gong.mp3; tapping it must end
        // Stopped with the error text in the title view.
        activity.playlist = new PlaylistBuilder("Audio40889/playlist_346611_99921_40889", Audio40889.class.getName())
                .addTracks(new String[] {"noon_gong.mp3"}, new String[] {"Noon Gong"}, new String[] {""}, new String[] {"ASSET"})
                .build();
        shadowOf(activity.getListView()).performItemClick(0);
        host.run();

        assertEquals(PlaybackState.Stopped, activity.audioService.getState());
        assertEquals("This track cannot be played", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void controlsPauseStopSkipAndSeek() {
        shadowOf(activity.getListView()).performItemClick(0);
        host.run();
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, activity.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(activity.audioService.isPlaying());
        // Next from row 0 reaches row 1, and prev returns to row 0.
        click(R.id.next);
        assertEquals("Sunrise Chime", activity.audioService.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Morning Bell", activity.audioService.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // 1500 ms is applied to the service as is, and the display shows whole seconds, so it
        // reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, activity.audioService.getPosition());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // After stop the play button is visible again.
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, activity.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() {
        // Turns shuffle on; the first repeat box click sets repeat to the current song, confirmed
        // by the toast, and the menu item then sets repeat to all tracks.
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        // Destroying the controller ends the first screen so the next one must read both modes
        // back from storage.
        controller.pause().stop().destroy();

        Audio40889 next = Robolectric.buildActivity(Audio40889.class).setup().get();
        host.run();
        assertEquals(PlaybackOrder.SHUFFLE, next.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, next.getRepeatMode());
        // The icons are checked by the resource each drawable was created from.
        assertEquals(R.drawable.ic_indicator_repeat_all,
                shadowOf(((ImageView) next.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                shadowOf(((ImageView) next.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSavedPlaylistThatLoadsBeforeTheServiceBindsFillsTheList() {
        // With the first activity gone and AudioService made unbindable, the new activity never
        // gets a service.
        controller.pause().stop().destroy();
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));

        activity = Robolectric.buildActivity(Audio40889.class).setup().get();
        host.run();
        // audioService stays null, yet the list still fills from the saved playlist.
        assertNull(activity.audioService);
        assertEquals("Sunrise Chime", row(1));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The asset's start offset identifies its file descriptor inside the APK.
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio40889/playlist_346611_99921_40889/morning_bell.mp3");
        long start = afd.getStartOffset();
        afd.close();
        // The descriptor at that offset is mapped to the key morning_bell.mp3 so the registered
        // tags apply; every other descriptor maps to fd@offset so it cannot collide with that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == start ? "morning_bell.mp3" : fd + "@" + offset);
        DataSource tagged = DataSource.toDataSource("morning_bell.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jaltalia Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");

        // Group 6 with item 0 is track info for the first row.
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Bell", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Jaltalia Ensemble", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2014", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was registered, so the album view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // The finished task must clear its own field.
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void cancellingTrackInfoDropsTheTask() {
        // Sets the item and opens dialog 3 directly, which starts the track info task and shows
        // its progress dialog.
        activity.trackInfoItem = activity.playlist.getItem(1);
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(activity.trackInfoTask != null);
        // Cancelling must drop both the task and the item it was for.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.trackInfoTask);
        assertNull(activity.trackInfoItem);
    }

    @Test
    public void ringtoneIsSetFromAnAssetAndRefusedWithoutStorage() {
        // Group 2 with item 1 is the ringtone action for the second row; it starts
        // SetRingtoneService with the item, the asset folder and the notification ringtone type as
        // extras.
        activity.onContextItemSelected(new RoboMenu(activity).add(2, 1, 0, "item"));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sunrise Chime", ((AudioItem) intent.getParcelableExtra("xq55.jaltalia.SetRingtoneService.AUDIO_ITEM")).getTitle());
        assertEquals("Audio40889/playlist_346611_99921_40889", intent.getStringExtra("xq55.jaltalia.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra("xq55.jaltalia.SetRingtoneService.RINGTONE_TYPE", 0));

        // With storage unmounted, the alarm action refuses with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(3, 1);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        // Group 4 with item 0 is share for the first row.
        contextItem(4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedIntoTheList() throws Exception {
        assertEquals(2, activity.getListAdapter().getCount());
        // The XML parser turns the double-escaped title into one with a single entity, and the row
        // shows a plain ampersand, so the screen decodes that remaining entity as well.
        feed = "<rss><channel><item><title>Tom &amp;amp; Jerry</title><enclosure url=\"http://localhost:8089/files/a.mp3\"/></item>"
                + "</channel></rss>";
        // Refresh fetches the new feed and expands its single item, taking the count from 2 to 3.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Tom & Jerry", row(2));
        assertEquals("http://localhost:8089/files/a.mp3", activity.playlist.getItem(2).getSource());
    }

    @Test
    public void spinnerOpensAnotherScreenAndAboutShowsTheDialog() {
        // Spinner position 4 starts Gallery36375.
        activity.getSupportActionBar().setSelectedNavigationItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gallery36375.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
