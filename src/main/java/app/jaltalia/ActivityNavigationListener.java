/*
 * Handles picks in the action bar's navigation spinner. The picked position is looked up in the
 * activity_classes string array, NavigationHelper turns that entry into a class name, and the
 * class is started as a new activity. Each screen builds its own listener with its spinner index,
 * which is used both to spot a reselection and to put the spinner back afterwards.
 */
package app.jaltalia;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * Opens the screen picked in the action bar's navigation spinner. Picking the current screen does
 * nothing.
 */
final class ActivityNavigationListener implements ActionBar.OnNavigationListener {
    private final Context context;

    /**
     * Position of the owning screen in the spinner. Every selection is compared with it.
     */
    private final int itemIndex;

    private final ActionBar actionBar;

    ActivityNavigationListener(Context context, int itemIndex, ActionBar actionBar) {
        this.context = context;
        this.itemIndex = itemIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition == itemIndex) {
            return true;
        }
        String[] entries = context.getResources().getStringArray(R.array.activity_classes);
        try {
            // The class is loaded by reflection. If no class has that name, the error is printed,
            // no activity starts, and the spinner is still reset below.
            Class<?> target = Class.forName(NavigationHelper.getActivityClassName(context, entries[itemPosition]));
            context.startActivity(new Intent(context, target));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The current screen stays selected in its own spinner.
        actionBar.setSelectedNavigationItem(itemIndex);
        return true;
    }
}
