/*
 * Runs the first-start intro that the settings screen opens. It checks the four slides, and that
 * the notification slide holds the user back until access is granted, then updates its bell and
 * text. It also checks that the last slide lists media apps by plain label. Finishing must clear
 * firstStart, so settings no longer opens the intro.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dk.belneria.AnyAutoAudio.intro.IntroActivity;
import dk.belneria.AnyAutoAudio.intro.ItemFragment;
import dk.belneria.AnyAutoAudio.intro.LayoutSlideFragment;
import dk.belneria.AnyAutoAudio.intro.NotificationSlideFragment;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** The intro as the first start of the settings screen opens it. */
    ActivityController<IntroActivity> openIntro() throws Exception {
        // Waits up to five seconds for settings to launch the intro, then builds the intro from
        // that same intent.
        Intent intro = SettingsActivityTest.waitForStart(
                Robolectric.buildActivity(settingsActivity.class).setup().get(), 5000);
        return Robolectric.buildActivity(IntroActivity.class, intro).setup();
    }

    static void next(IntroActivity intro) {
        // The next button comes from the AppIntro library; idling lets the page change settle
        // before the slide is read.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int slide(IntroActivity intro) {
        return intro.getPager().getCurrentItem();
    }

    @Test
    public void introWalksTheSlidesAndClearsFirstStart() throws Exception {
        Players.noAccess(context);
        Players.install(context, "com.beta.music", Html.fromHtml("<b>Beta</b> Music"));
        Players.install(context, "com.alpha.radio", "Alpha Radio");
        ActivityController<IntroActivity> controller = openIntro();
        IntroActivity intro = controller.get();
        assertEquals(4, intro.getSlides().size());
        assertTrue(intro.getSlides().get(0) instanceof AppIntroFragment);
        assertTrue(intro.getSlides().get(1) instanceof NotificationSlideFragment);
        assertTrue(intro.getSlides().get(2) instanceof LayoutSlideFragment);
        assertTrue(intro.getSlides().get(3) instanceof LayoutSlideFragment);

        next(intro);
        Fragment notification = intro.getSlides().get(1);
        // Without access the bell shows the notifications-off icon, and tapping it opens the
        // system's notification-listener settings.
        ImageButton bell = (ImageButton) notification.getView().findViewById(R.id.iB_notification);
        assertEquals(R.drawable.ic_notifications_off_black_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        bell.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
        next(intro);
        // Next is refused on the notification slide while access is missing, with a toast.
        assertEquals(1, slide(intro));
        assertEquals("Please allow notification access first", ShadowToast.getTextOfLatestToast());

        Players.grantAccess(context);
        // Pausing and resuming makes the slide check access again, as after a return from the
        // system settings.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_notifications_active_black_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.noti_desc_granted),
                ((TextView) notification.getView().findViewById(R.id.noti_description)).getText().toString());
        next(intro);
        assertEquals(2, slide(intro));
        assertTrue(intro.findViewById(R.id.dot21) != null);
        next(intro);
        assertEquals(3, slide(intro));
        ListView apps = ((ItemFragment) intro.getFragmentManager().findFragmentById(R.id.fragment4)).getListView();
        // Sorted by plain label; Beta Music's bold markup is gone.
        assertEquals("Alpha Radio;Beta Music;", PinAppsTest.labels(apps));

        // Paging around, even back to the first slide, leaves firstStart set; it reads false only
        // after done finishes the activity and it is destroyed.
        for (int item : new int[]{1, 2, 3, 0, 3}) {
            intro.getPager().setCurrentItem(item);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getBoolean("firstStart", true));
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(intro.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("firstStart", true));
        // Settings no longer starts the intro within a second, so waitForStart returns null.
        assertEquals(null, SettingsActivityTest.waitForStart(
                Robolectric.buildActivity(settingsActivity.class).setup().get(), 1000));
    }
}
