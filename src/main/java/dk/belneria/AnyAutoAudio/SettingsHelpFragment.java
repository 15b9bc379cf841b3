/*
 * Help screen built from the preferences_help resource. onCreate fills the version row, adding " -
 * Advanced" when the advancedEdition preference is true, and attaches click handlers. One handler
 * opens a mail chooser prefilled with device, API level, app version and the installed version of
 * a fixed package. Three show fixed FAQ dialogs, and one opens a web page. All setup happens in
 * onCreate, so appVersion is set before any handler can read it.
 */
package dk.belneria.AnyAutoAudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsHelpFragment extends PreferenceFragment {

    /**
     * Set once in onCreate and read later by the feedback handler, so the mail text matches the
     * version shown.
     */
    String appVersion;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPreferencesFromResource(R.xml.preferences_help);

        // Keys must match preferences_help; findPreference returns null for a missing key, and the
        // calls below would then throw.
        final Preference feedbackPref = findPreference("sendFeedback");
        Preference faqAppsSupportedPref = findPreference("faqAppsSupported");
        Preference faqHowWorksPref = findPreference("howAaaWork");
        Preference faqApplePref = findPreference("appleMusic");
        Preference xdaPref = findPreference("visitXDA");
        Preference versionPref = findPreference("version");


        appVersion = "0.1.1 (211)";
        // Example: a stored true turns "0.1.1 (211)" into "0.1.1 (211) - Advanced"; a missing
        // value counts as false.
        if(prefs.getBoolean(getString(R.string.advancedEdition), false) == true){
            appVersion = appVersion + " - Advanced";
        }
        versionPref.setSummary(appVersion);

        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //Open email client in a new email containing user device and app details.
                final PackageManager pm = getActivity().getPackageManager();
                //get installed Android Auto version
                String auto_version = "None";
                String model = android.os.Build.MODEL;
                // SDK_INT is the numeric API level, not the release name.
                Integer androidVersion = Build.VERSION.SDK_INT;

                try {
                    // If the package is not installed, NameNotFoundException is caught and
                    // auto_version stays "None". Example: versionName 5.0 with versionCode 123
                    // gives "5.0 (123)".
                    PackageInfo aInfo = pm.getPackageInfo("com.google.android.projection.gearhead", 0);
                    auto_version = aInfo.versionName + " (" + aInfo.versionCode + ")";
                } catch (PackageManager.NameNotFoundException e) {

                }
                // The leading blank lines leave room for the user's own text above the separator
                // and the device details.
                String emailText = "\n\n\n\n\n\n" +
                        " ============ \n" +
                        " Device: " + model + "\n" +
                        " Android version: " + androidVersion + "\n" +
                        " App version: " + appVersion + "\n" +
                        " Auto version: " + auto_version;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type asks for apps that handle mail messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@musicapp.example"});
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                // createChooser shows the picker even when a default mail app is set.
                startActivity(Intent.createChooser(emailIntent, "Select email application"));
                return true;
            }
        });

        faqAppsSupportedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is built on each click; the same pattern repeats in the two FAQ
                // handlers below.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("What apps are supported?").setMessage("Almost any music app is supported! " +
                        "As long as the music app has a music player in its notification, we should work. " +
                        "We write almost any music app, as there might be few apps that doesn’t work.\n\n" +
                        "If that is the case, don't hesitate to reach out to the developer below.");

                // The empty listener is enough because a dialog button dismisses the dialog on its
                // own.
                builder.setNegativeButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog noticeDialog = builder.create();
                noticeDialog.show();

                // Returning true marks the click as handled.
                return true;
            }
        });

        faqHowWorksPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("How does AnyAutoAudio work?").setMessage("AnyAutoAudio takes advantage of the notification player the music apps create.\n\n"
                        + "So, if a music app doesn’t have a notification player or it is not made in the way Android dictates it, AnyAutoAudio can't detect the music player. ");

                builder.setNegativeButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog noticeDialog = builder.create();
                noticeDialog.show();

                return true;
            }
        });

        faqApplePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Apple music is not working").setMessage("The dev is aware that there might be issues with Apple Music. " +
                        "It appears that the Apple Music app is build in a way that do not allow other apps to take control of it.\n\n" +
                        "Unfortunately, so far I have not been able to find a workaround.");

                builder.setNegativeButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog noticeDialog = builder.create();
                noticeDialog.show();

                return true;
            }
        });

        xdaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hands the address to whichever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/anyautoaudio"));
                startActivity(browserIntent);
                return true;
            }
        });
    }
}
