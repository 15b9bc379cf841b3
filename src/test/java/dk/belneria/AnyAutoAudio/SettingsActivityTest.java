/*
 * Checks the settings activity's first launch and a later one. On launch it must host the main
 * settings fragment and the toolbar, and store "advancedEdition" as true in the default
 * preferences. It must open the intro only while "firstStart" has not been set to false. The
 * second launch reuses the same preferences, so it depends on the value committed before it.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.belneria.AnyAutoAudio.intro.IntroActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The intro is started from a thread of the activity's own, so wait for it a while. */
    public static Intent waitForStart(Activity activity, long millis) throws InterruptedException {
        // The deadline uses the wall clock, and each pass sleeps 20 ms, so a 5000 ms wait checks
        // about 250 times before giving up with null.
        long end = System.currentTimeMillis() + millis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Reading the next started activity takes that intent off the shadow's queue, so a
            // later call only sees newer starts.
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void startShowsSettingsStoresFlagAndOpensIntroOnFirstStartOnly() throws Exception {
        settingsActivity first = Robolectric.buildActivity(settingsActivity.class).setup().get();
        assertTrue(first.getFragmentManager().findFragmentById(R.id.settingsFragment) instanceof SettingsMainFragment);
        assertNotNull(first.findViewById(R.id.toolbar));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("advancedEdition", false));
        // No "firstStart" value has been stored yet, so this first launch is expected to open the
        // intro.
        Intent intro = waitForStart(first, 5000);
        assertNotNull(intro);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // commit writes at once, so the second activity reads false, and its one-second wait must
        // then end empty.
        prefs.edit().putBoolean("firstStart", false).commit();
        settingsActivity second = Robolectric.buildActivity(settingsActivity.class).setup().get();
        assertNull(waitForStart(second, 1000));
    }
}
