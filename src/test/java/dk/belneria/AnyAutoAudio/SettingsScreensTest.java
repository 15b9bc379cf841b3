/*
 * Drives the main settings screen and the help screen through their preference fragments, as a
 * user would. It checks summaries, enabled state, widget layouts, the activities each click starts
 * and the dialogs it shows. The pref helper finds a preference by key, and click taps its list
 * row. The dialog helper takes the latest alert, and press taps one of its buttons. Every action
 * idles the main looper so that posted work has run before the asserts. Each test begins with
 * "firstStart" stored as false, so no intro launch is queued among the started activities the
 * tests read.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import dk.belneria.AnyAutoAudio.intro.IntroActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The application context and its default preferences are shared by the helpers and tests and
     * hold the keys the screens read.
     */
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void notFirstStart() {
        prefs.edit().putBoolean("firstStart", false).commit();
    }

    /**
     * Assumes the fragment under fragmentId is a PreferenceFragment; otherwise the cast throws.
     */
    static Preference pref(Activity activity, int fragmentId, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(fragmentId)).findPreference(key);
    }

    /** Taps the preference's row in the fragment's list, as a user would. */
    static void click(Activity activity, int fragmentId, String key) {
        // The fragment must already have its view, since the row is found in its list.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object; if no row holds it, nothing
            // is clicked.
            if (list.getAdapter().getItem(i) == preference) {
                // A fresh row view is built for the click, and the position doubles as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Runs what the click handler posted, such as showing a dialog, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Returns null until some alert has been shown, and afterwards keeps returning the last
        // one even once it is dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Throws if no dialog has been shown yet.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity main() {
        // setup runs the full create, start and resume path, so each call builds a new activity
        // that reads the preferences as they are now.
        return Robolectric.buildActivity(settingsActivity.class).setup().get();
    }

    String summary(Activity activity, String key) {
        return String.valueOf(pref(activity, R.id.settingsFragment, key).getSummary());
    }

    @Test
    public void mainStateFollowsAccessAnalyticsAndPinnedApps() {
        Players.noAccess(context);
        Activity activity = main();
        // Without notification access the summary asks for it and the full widget layout is used;
        // with access granted the empty widget layout is expected.
        assertEquals(context.getString(R.string.pref_noti_sum_need), summary(activity, "notiListener"));
        assertEquals(R.layout.pref_widget, pref(activity, R.id.settingsFragment, "notiListener").getWidgetLayoutResource());
        // No analytics value is stored at this point, so the screen must treat a missing key as
        // enabled.
        assertEquals("Analytic data is enabled", summary(activity, "analytics"));
        assertEquals("0 apps pinned", summary(activity, "pinMusicApps"));
        // The advanced row is off in this edition, while pinning and continued play stay usable.
        assertFalse(pref(activity, R.id.settingsFragment, "advanced").isEnabled());
        assertTrue(pref(activity, R.id.settingsFragment, "pinMusicApps").isEnabled());
        assertTrue(pref(activity, R.id.settingsFragment, "continuedPlay").isEnabled());

        Players.grantAccess(context);
        prefs.edit().putBoolean("firebaseAnalytics", false)
                .putStringSet("selectedApps", new HashSet<>(Arrays.asList("a.one"))).commit();
        activity = main();
        assertEquals(context.getString(R.string.pref_noti_sum_grant), summary(activity, "notiListener"));
        assertEquals(R.layout.pref_widget_empty, pref(activity, R.id.settingsFragment, "notiListener").getWidgetLayoutResource());
        assertEquals("Analytic data is disabled", summary(activity, "analytics"));
        // The count picks its wording: 0 and 3 read "apps", while 1 reads "app".
        assertEquals("1 app pinned", summary(activity, "pinMusicApps"));

        prefs.edit().putStringSet("selectedApps", new HashSet<>(Arrays.asList("a.one", "b.two", "c.three"))).commit();
        assertEquals("3 apps pinned", summary(main(), "pinMusicApps"));
    }

    @Test
    public void mainActionsStartTheirScreensAndDialogs() {
        Activity activity = main();
        // Each row holds a preference key and the activity class its click must start; each assert
        // takes that click's intent off the queue.
        String[][] starts = {
                {"help", SettingsHelpActivity.class.getName()},
                {"runIntro", IntroActivity.class.getName()},
                {"pinMusicApps", ListInstalledApps.class.getName()},
        };
        for (String[] start : starts) {
            click(activity, R.id.settingsFragment, start[0]);
            assertEquals(start[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        click(activity, R.id.settingsFragment, "notiListener");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, R.id.settingsFragment, "donateDev");
        assertEquals("https://donate.example/developer", shadowOf(activity).getNextStartedActivity().getDataString());

        // off in the advanced edition; a basic edition would show it
        click(activity, R.id.settingsFragment, "advanced");
        // A click on a disabled row does nothing, so no dialog has been shown yet.
        assertEquals(null, dialog());
        // Enabled by hand here only to reach the dialog path.
        pref(activity, R.id.settingsFragment, "advanced").setEnabled(true);
        click(activity, R.id.settingsFragment, "advanced");
        // The negative button closes the dialog and starts nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        click(activity, R.id.settingsFragment, "advanced");
        assertEquals("Go advanced", shadowOf(dialog()).getTitle());
        // The positive button opens the store page as a view intent.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://store.example/app/anyautoaudio", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.settingsFragment, "analytics");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Each default here is the opposite of the expected value, so only a stored value can
        // pass.
        assertFalse(prefs.getBoolean("firebaseAnalytics", true));
        // The summary changes on the same activity without a rebuild.
        assertEquals("Analytic data is disabled", summary(activity, "analytics"));
        click(activity, R.id.settingsFragment, "analytics");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("firebaseAnalytics", false));
        assertEquals("Analytic data is enabled", summary(activity, "analytics"));

        click(activity, R.id.settingsFragment, "continuedPlay");
        // One tap on the unset row must store true.
        assertTrue(prefs.getBoolean("continuedPlay", false));
    }

    @Test
    public void helpShowsVersionFeedbackFaqsAndForum() {
        Activity main = main();
        click(main, R.id.settingsFragment, "help");
        Intent open = shadowOf(main).getNextStartedActivity();
        // The help activity is built from the intent the main screen started, so it gets whatever
        // that click put in it.
        Activity help = Robolectric.buildActivity(SettingsHelpActivity.class, open).setup().get();
        // The summary shows the version name, the version code in parentheses and the edition.
        assertEquals("0.1.1 (211) - Advanced", String.valueOf(pref(help, R.id.helpFragment, "version").getSummary()));

        click(help, R.id.helpFragment, "sendFeedback");
        // The e-mail is wrapped in a chooser; the real message intent is carried as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@musicapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // Each body line starts with a space and ends with a newline, except the last one; the
        // text is passed as the assert message so that a failure prints it.
        assertTrue(text, text.contains(" Device: " + android.os.Build.MODEL + "\n")
                && text.contains(" App version: 0.1.1 (211) - Advanced\n") && text.endsWith(" Auto version: None"));

        // Each row holds a preference key, the dialog title it must show and the start of the
        // dialog's message.
        String[][] faqs = {
                {"faqAppsSupported", "What apps are supported?", "Almost any music app is supported!"},
                {"howAaaWork", "How does AnyAutoAudio work?", "AnyAutoAudio takes advantage of the notification player"},
                {"appleMusic", "Apple music is not working", "The dev is aware that there might be issues"},
        };
        for (String[] faq : faqs) {
            click(help, R.id.helpFragment, faq[0]);
            assertEquals(faq[1], shadowOf(dialog()).getTitle());
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(faq[2]));
            press(DialogInterface.BUTTON_NEGATIVE);
            // The negative button dismisses the same dialog object, which the dialog helper still
            // returns.
            assertFalse(dialog().isShowing());
        }

        click(help, R.id.helpFragment, "visitXDA");
        assertEquals("https://forum.example/anyautoaudio", shadowOf(help).getNextStartedActivity().getDataString());
    }
}
