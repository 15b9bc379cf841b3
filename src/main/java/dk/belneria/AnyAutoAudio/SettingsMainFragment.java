/*
 * Main settings screen built from preferences_main. onCreate looks up the rows and attaches click
 * handlers. These open the help screen, the intro, the system notification-listener settings, the
 * app picker and an external page, or show an upgrade dialog and an analytics opt-in dialog.
 * onResume refreshes row states and summaries from shared preferences and from the enabled
 * listener packages, so changes made on those screens show on return. The analytics dialog writes
 * the "firebaseAnalytics" flag that onResume reads back.
 */
package dk.belneria.AnyAutoAudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.belneria.AnyAutoAudio.intro.IntroActivity;

import java.util.Set;

public class SettingsMainFragment extends PreferenceFragment {

    SharedPreferences prefs;
    Preference continuedPlayPref;
    Preference analyticsPref;
    Preference notiListenerPref;
    Preference advancedPref;
    Preference pinAppsPref;
    Preference helpPref;
    Preference runIntroPref;
    Preference donatePref;
    SharedPreferences.Editor prefsEditor;
    FirebaseAnalytics analytics;
    String logTag = "SettingsMainFragment";

    /**
     * When advancedEdition is true, the upgrade row is disabled and the pinned-apps and
     * continued-play rows are enabled. Otherwise only the upgrade row is enabled, and the other
     * two keep the state they already have.
     */
    public void updatePreferenceStates() {

        if(prefs.getBoolean(getString(R.string.advancedEdition), false) == true){
            advancedPref.setEnabled(false);
            pinAppsPref.setEnabled(true);
            continuedPlayPref.setEnabled(true);
        }else{
            advancedPref.setEnabled(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One editor is kept for the fragment's lifetime and reused by both analytics buttons.
        prefsEditor = prefs.edit();

        analytics  = FirebaseAnalytics.getInstance(getActivity());

        addPreferencesFromResource(R.xml.preferences_main);
        // Keys must match preferences_main; findPreference returns null for a missing key, and the
        // listener setup below would then throw.
        runIntroPref = findPreference("runIntro");
        notiListenerPref = findPreference("notiListener");
        helpPref = findPreference("help");
        advancedPref = findPreference("advanced");
        pinAppsPref = findPreference("pinMusicApps");
        continuedPlayPref = findPreference("continuedPlay");
        donatePref = findPreference("donateDev");
        analyticsPref = findPreference("analytics");

        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), SettingsHelpActivity.class);
                startActivity(i);
                return true;
            }
        });
        runIntroPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), IntroActivity.class));
                return true;
            }
        });
        notiListenerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system screen where notification access is granted; onResume rechecks
                // the grant on return.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                return true;
            }
        });
        advancedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Go advanced").setMessage("AnyAutoAudio can unlock advanced features such as native music browsing and pinned music apps.\n\nBe aware that this unlock requires sideloading an APK and are for advanced users.\n\nUpgrading may also require more attention while driving.");

                builder.setPositiveButton("Go to XDA Lab", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app/anyautoaudio"));
                        startActivity(browserIntent);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog noticeDialog = builder.create();
                noticeDialog.show();

                return true;
            }
        });
        donatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/developer"));
                startActivity(browserIntent);
                return true;
            }
        });
        pinAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The picker saves its selection on pause, and onResume here recounts it for the
                // summary.
                Intent i = new Intent(getActivity(), ListInstalledApps.class);
                startActivity(i);
                return true;
            }
        });
        analyticsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Analytics").setMessage("AnyAutoAudio uses Firebase to collect anonymous analytical data for debugging and feature development.\n\nYou can disable this feature at any time. No hard feelings.");

                builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // commit writes the flag synchronously; the summary and the collection setting
                    // are then set to match it.
                    prefsEditor.putBoolean("firebaseAnalytics", true);
                    prefsEditor.commit();
                    analyticsPref.setSummary("Analytic data is enabled");
                       analytics.setAnalyticsCollectionEnabled(true);
                    }
            });

                builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       prefsEditor.putBoolean("firebaseAnalytics", false);
                       prefsEditor.commit();
                       analyticsPref.setSummary("Analytic data is disabled");
                        // The OptOut user property is set before collection is turned off.
                        analytics.setUserProperty("OptOut", "true");
                        analytics.setAnalyticsCollectionEnabled(false);
                    }
                });
                AlertDialog noticeDialog = builder.create();
                noticeDialog.show();

                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        //Set all preference states based on logic
        updatePreferenceStates();

        // A missing flag counts as true, so analytics show as enabled until the user disables
        // them.
        if(prefs.getBoolean("firebaseAnalytics", true) == true){
            analyticsPref.setSummary("Analytic data is enabled");
        } else{
            analyticsPref.setSummary("Analytic data is disabled");
        }

        Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(getActivity());
        // Access counts as granted when this app's own package id is among the enabled listener
        // packages; each case sets its own summary and widget layout.
        if (!enabledListeners.contains(BuildConfig.APPLICATION_ID)) {
            notiListenerPref.setSummary(getString(R.string.pref_noti_sum_need));
            notiListenerPref.setWidgetLayoutResource(R.layout.pref_widget);
        }else{
            notiListenerPref.setSummary(getString(R.string.pref_noti_sum_grant));
            notiListenerPref.setWidgetLayoutResource(R.layout.pref_widget_empty);
        }
        Set<String> selectedPackages = prefs.getStringSet("selectedApps", null);
        Resources res = getResources();
        // Null and empty both use the zero form. Example: three stored packages make
        // getQuantityString pick the plural form for 3 and format 3 into it.
        if (selectedPackages == null || selectedPackages.size() < 1) {
            String text = res.getQuantityString(R.plurals.numberOfAppsSelected,0, 0);
            pinAppsPref.setSummary(text);

        }else{
            int numberOfApps = selectedPackages.size();
            String text = res.getQuantityString(R.plurals.numberOfAppsSelected,numberOfApps, numberOfApps);
            pinAppsPref.setSummary(text);
        }

    }
}
