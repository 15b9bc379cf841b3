/*
 * Tests the picker for pinned apps. Among the installed apps, only those with both a launcher
 * entry and a media-button receiver and no car meta-data are expected in the list, sorted by plain
 * label. A row tap toggles its switch, and pausing saves the chosen packages. The settings summary
 * then counts them. The picker must also dismiss its loading dialog when destroyed mid-load.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PinAppsTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Media apps, and apps that the pickers must leave out. */
    @Before
    public void installApps() {
        // Cleared, so opening settings later does not go to the intro.
        prefs.edit().putBoolean("firstStart", false).commit();
        Players.install(context, "com.zeta.player", "Zeta Player");
        Players.install(context, "com.alpha.radio", Html.fromHtml("<b>Alpha</b> Radio"));
        Players.install(context, "com.mid.podcasts", "Mid Podcasts");
        // Three apps the picker must leave out: one without a media-button receiver, one without a
        // launcher, and a car app.
        Players.install(context, "com.no.receiver", "No Receiver", true, false, false);
        Players.install(context, "com.no.launcher", "No Launcher", false, true, false);
        Players.install(context, "com.car.music", "Car Music", true, true, true);
    }

    /** The labels that a list shows, in order. */
    static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter, so the label read is what the adapter binds
            // for that position.
            View row = list.getAdapter().getView(i, null, list);
            labels.append(((TextView) row.findViewById(R.id.appName)).getText()).append(";");
        }
        return labels.toString();
    }

    static ListView waitForList(ListInstalledApps activity) throws InterruptedException {
        // The list loads in the background; this polls up to 500 times, about five seconds, and
        // returns the list even if it never loaded.
        for (int i = 0; i < 500 && activity.getListAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.getListView();
    }

    static boolean switchOn(ListView list, int position) {
        // A fresh row shows the adapter's stored state, not the state of a row that was clicked.
        return ((Switch) list.getAdapter().getView(position, null, list).findViewById(R.id.appSwitch)).isChecked();
    }

    @Test
    public void pickerListsMediaAppsTogglesAndSavesSelection() throws Exception {
        prefs.edit().putStringSet("selectedApps", Collections.singleton("com.zeta.player")).commit();
        ActivityController<ListInstalledApps> controller = Robolectric.buildActivity(ListInstalledApps.class).setup();
        ListView list = waitForList(controller.get());
        // Alphabetical by plain label, with the HTML stripped; Zeta Player, pinned beforehand, is
        // on.
        assertEquals("Alpha Radio;Mid Podcasts;Zeta Player;", labels(list));
        assertFalse(switchOn(list, 0));
        assertTrue(switchOn(list, 2));

        // Tapping a row flips its switch: Alpha Radio turns on, Zeta Player off.
        for (int position : new int[]{0, 2}) {
            View row = list.getAdapter().getView(position, null, list);
            list.performItemClick(row, position, position);
            assertEquals(position == 0, ((Switch) row.findViewById(R.id.appSwitch)).isChecked());
        }
        // The selection is written when the activity pauses.
        controller.pause();
        assertEquals(new HashSet<>(Arrays.asList("com.alpha.radio")), prefs.getStringSet("selectedApps", null));

        list = waitForList(Robolectric.buildActivity(ListInstalledApps.class).setup().get());
        assertTrue(switchOn(list, 0));
        assertFalse(switchOn(list, 2));
        // The settings summary counts the pinned apps.
        assertEquals("1 app pinned", String.valueOf(SettingsScreensTest.pref(
                Robolectric.buildActivity(settingsActivity.class).setup().get(), R.id.settingsFragment, "pinMusicApps").getSummary()));

        PausedExecutorService loader = new PausedExecutorService();
        // Holds the background load, so the loading dialog stays up while the activity is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loader);
        ActivityController<ListInstalledApps> rotated = Robolectric.buildActivity(ListInstalledApps.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        rotated.pause().stop().destroy();
        // Destroying must dismiss the dialog; the held load then runs after the activity is gone.
        assertFalse(loading.isShowing());
        loader.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowSwitchLeavesTheTapToTheRow() {
        View row = View.inflate(context, R.layout.listitem, null);
        // The switch takes neither clicks nor focus, so the row's item click handles the tap.
        assertFalse(row.findViewById(R.id.appSwitch).isClickable());
        assertFalse(row.findViewById(R.id.appSwitch).isFocusable());
    }
}
