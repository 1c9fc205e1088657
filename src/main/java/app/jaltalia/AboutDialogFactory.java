package app.jaltalia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Application's about dialog factory.
 */
final class AboutDialogFactory
{
    /**
     * Creates the application's about dialog.
     * 
     * @param context
     *        A context for the dialog.
     * 
     * @return An initialized and configured about dialog.
     */
    @SuppressWarnings("deprecation")
    static AlertDialog createAboutDialog(final Context context)
    {
        // The app name is put into the title format string, so the title follows the localized app
        // name resource.
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The wrapped context carries the AboutDialog style into both the inflated layout and the
        // dialog builder below, without changing the caller's theme.
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        // Inflated with a null parent because AlertDialog.setView attaches the view later.
        final View contentLayout = View.inflate(contextWrapper, R.layout.about_dialog, null);

        final TextView appVersion = (TextView) contentLayout.findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version string is parsed as HTML, so markup in the format string is rendered. If
            // the package lookup fails, an empty name is inserted.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersionName(context))));
        }

        final TextView appDeveloper = (TextView) contentLayout.findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // LinkMovementMethod is what makes the anchor in the HTML text respond to taps;
            // without it the link is only styled text.
            appDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b><a href=\"http://appmaker.example/\">App Maker</a></b>")));
            // Made visible here whatever visibility the layout gives it.
            appDeveloper.setVisibility(View.VISIBLE);
        }

        final TextView buildVersion = (TextView) contentLayout.findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Set as plain text, not HTML, so any markup in this format string shows literally.
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.0.9/299"));
        }

        final TextView copyright = (TextView) contentLayout.findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2014"));
        }

        // Show the separator and hide the Andromo branding:

        View view = contentLayout.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        view = contentLayout.findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = contentLayout.findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = contentLayout.findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Hide the analytics notice:
        AnalyticsHelper.getInstance();
        view = contentLayout.findViewById(R.id.analytics_notice);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // A null listener on the positive button means a tap just closes the dialog, AlertDialog's
        // default behavior.
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper).setTitle(title).setView(contentLayout).setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon);
        return builder.create();
    }

    /**
     * Gets the application's version name.
     * 
     * @param context
     *        A context for getting the application's version name.
     * 
     * @return The application's version name.
     */
    private static String getAppVersionName(final Context context)
    {
        // Starts empty so that a failed lookup returns an empty string rather than null.
        String versionName = "";
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Looks up the app's own package. GET_META_DATA also loads meta-data, but only
            // versionName is read.
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // versionName is null when the manifest declares none, and that null is then returned
            // as it is.
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // Shouldn't happen, leave the version empty.
        }
        return versionName;
    }
}
