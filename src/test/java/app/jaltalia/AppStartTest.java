/*
 * Starts whichever activity the manifest marks as the launcher and lets its services and
 * background loads settle. It then prints the navigation entries, track titles, control buttons
 * and time labels the screen shows, and asserts the action bar's list navigation.
 */
package app.jaltalia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: resolves the launcher intent from the manifest, starts that
 * activity as Android would and prints what the screen shows. Run it with
 * {@code mvn -B -q test -Dtest=AppStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void start() throws Exception {
        // The host is built first, so service bindings exist when the activity binds during setup.
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.run();

        // Requires the launcher to be a SherlockListActivity; any other type fails here with a
        // ClassCastException.
        ActionBar actionBar = ((SherlockListActivity) activity).getSupportActionBar();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (int i = 0; i < actionBar.getNavigationItemCount(); i++) {
            // " > " marks the selected entry, and the others get three spaces so the titles line
            // up.
            System.out.println((i == actionBar.getSelectedNavigationIndex() ? " > " : "   ")
                    + NavigationHelper.getActivityTitle(activity, i));
        }
        ListAdapter tracks = ((SherlockListActivity) activity).getListView().getAdapter();
        // Either no adapter or an empty one counts as no tracks, and the test still goes on to its
        // assertions.
        if (tracks == null || tracks.isEmpty()) {
            System.out.println("No tracks: the feed could not be read (is the stand-in server running? See README)");
        }
        for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((AudioItem) tracks.getItem(i)).getTitle());
        }
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
            View button = activity.findViewById(id);
            // Any visibility other than VISIBLE, so INVISIBLE or GONE, prints as hidden.
            System.out.println("Button " + activity.getResources().getResourceEntryName(id)
                    + (button.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        // The navigation list has 10 entries and opens on the first.
        assertEquals(10, actionBar.getNavigationItemCount());
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }
}
