package app.jaltalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import junit.framework.Assert;

final class NavigationHelper {

	/**
	 * Returns the position of the running class in activity_classes, or -1. For example, entry
	 * "Audio40891" matches class app.jaltalia.Audio40891.
	 */
	static int getActivityIndex(Context context) {
		// retrieve activity mapping
		String[] entries = context.getResources().getStringArray(
				R.array.activity_classes);

		// attempt to match this running instance with the navigation index
		String candidate = context.getClass().getName();
		String root = context.getPackageName() + ".";

		int index = 0;

		for (String entry : entries) {
			if (candidate.equals(root + entry)) {
				// target class path resolved
				return index;
			}

			++index;
		}

		// failed to resolve index
		return -1;
	}

	/**
	 * Relies on activity_titles lining up index for index with activity_classes. An index out of
	 * range gives "".
	 */
	static String getActivityTitle(Context context, int index) {
		// retrieve activity mapping
		String[] entries = context.getResources().getStringArray(
				R.array.activity_titles);

		if (entries != null && index >= 0 && index < entries.length) {
			return entries[index];
		} else {
			return "";
		}
	}

	/**
	 * The title is compared case-insensitively against the class entries, not against
	 * activity_titles. The last match wins, and no match gives "".
	 */
	static String getActivityClassName(Context context, String title) {
		// retrieve activity mapping
		String[] entries = context.getResources().getStringArray(
				R.array.activity_classes);
		// fully qualified class name
		String className = "";

		String root = context.getPackageName() + ".";

		for (String entry : entries) {
			if (title.equalsIgnoreCase(entry)) {
				className = root + entry;
			}
		}

		return className;
	}

	static void selectNavigationItem(ActionBar actionBar, int itemPosition) {
		if (actionBar != null) {
			actionBar.setSelectedNavigationItem(itemPosition);
		}
	}

	static void setActionBarTitle(ActionBar actionBar, String title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	static void configureActionBar(ActionBar actionBar, boolean isTitleVisible) {
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(isTitleVisible);
		}
	}

	/**
	 * Returns true only when the item was handled. Home returns false when no launcher intent can
	 * be built.
	 */
	static boolean handleMenuItem(Activity containingActivity,
			MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// navigate to the launcher activity
			Intent intent = createHomeIntent(containingActivity);

			if (intent != null) {
				containingActivity.startActivity(intent);
				break;
			}
			return false;
		}

		case R.id.about: {
			containingActivity.showDialog(0);
			break;
		}

		default: {
			return false;
		}
		}

		return true;
	}

	/**
	 * Returns null when the launcher name is empty, the class is missing, it is not an Activity,
	 * or it is the current activity.
	 */
	private static Intent createHomeIntent(Context containingActivity) {
		Intent intent = null;

		final String packageId = containingActivity.getPackageName();
		final String activityClassName = containingActivity.getClass().getName();
		final String launcher = containingActivity.getResources().getString(
				R.string.activity_launcher_name);

		if (!launcher.equals("")) {
			// launcher activity resolved
			final String target = packageId + "." + launcher;

			try {
				Class<?> launcherClass = Class.forName(target);

				// launcher must be an activity other than the current one
				if (Activity.class.isAssignableFrom(launcherClass)
						&& !activityClassName.equals(launcherClass.getName())) {
					intent = new Intent(containingActivity, launcherClass);
					// attempt to rely on navigation stack
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return intent;
	}
	
	static void setupNavigationSpinner(ActionBar actionBar, int itemIndex) {
		// A negative index fails the JUnit assertion with AssertionFailedError before the action
		// bar is touched.
		Assert.assertTrue(itemIndex >= 0);
		
		if (actionBar != null) {
			Context context = actionBar.getThemedContext();
			// create the spinner's data source
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
				R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
			// specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			// set navigation mode
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); // dropdown "spinner"
			// set the navigation callbacks
			actionBar.setListNavigationCallbacks(adapter, new ActivityNavigationListener(context, itemIndex,
				actionBar));
		}
	}
}
