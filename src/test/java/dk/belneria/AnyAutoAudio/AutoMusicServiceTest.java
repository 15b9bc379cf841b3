/*
 * Drives the car-facing media service under Robolectric as the car host would. Each test installs
 * fake player apps and sessions through Players, creates the service, binds it and browses its
 * root. It then calls the callback that the service's own session was given. Afterwards it reads
 * what that session shows, which media-button keys were broadcast and which activities were
 * started. The main looper moves only when advance() is called, so delays the service schedules
 * run only once enough fake time has passed.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.text.Html;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoMusicServiceTest {
    /**
     * Package of the car host; after a switch of app, the tests expect it to be started again.
     */
    static final String AUTO = "com.google.android.projection.gearhead";
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    AutoMusicService2 service;

    @Before
    public void carHostInstalled() {
        // Installed before every test with a launcher entry only: no media-button receiver and no
        // car meta-data.
        Players.install(app, AUTO, "Android Auto", true, false, false);
    }

    /** The car host binds the service, connects and browses its root. */
    public static List<MediaBrowser.MediaItem> bindAndBrowse(AutoMusicService2 created) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AutoMusicService2.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        // Robolectric does not bind services on its own; this hands the binder of the already
        // created service to any bind of this intent, so the browser reaches that instance and not
        // a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, created.onBind(bind));
        final List<MediaBrowser.MediaItem> items = new ArrayList<>();
        // A one-element array, so the connection callback, made before the browser exists, can
        // reach the browser it belongs to.
        final MediaBrowser[] browser = new MediaBrowser[1];
        browser[0] = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                        items.addAll(children);
                    }
                });
            }
        }, null);
        browser[0].connect();
        // Connecting, subscribing and loading children are posted to the main looper; idling runs
        // them, so items is filled on return, or stays empty if the service offers no children.
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    AutoMusicService2 create() {
        // Runs onCreate and replaces the field, so own() and shown() read the newest service's
        // session.
        service = Robolectric.buildService(AutoMusicService2.class).create().get();
        return service;
    }

    Players.RecordingSession own() {
        // Finds the shadow recorded when the service built its session, keyed by the token the
        // service exposes.
        return Players.RecordingSession.of(service.getSessionToken());
    }

    /**
     * What the car would show: the error message for STATE_ERROR, else the numeric state and the
     * title, e.g. "3 Song" for a playing session titled Song.
     */
    String shown() {
        PlaybackState state = own().state;
        if (state.getState() == PlaybackState.STATE_ERROR) {
            return "error: " + state.getErrorMessage();
        }
        return state.getState() + " " + own().metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    /** The media-button keys sent so far, as package:keycode:action. */
    String keys() {
        StringBuilder keys = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Assumes every broadcast so far carries a key event; any other broadcast would give a
            // null key and throw.
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            keys.append(intent.getPackage()).append(":").append(key.getKeyCode())
                    .append(key.getAction() == KeyEvent.ACTION_DOWN ? ":down " : ":up ");
        }
        // Clearing after reading makes each call report only keys sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return keys.toString().trim();
    }

    /** A key pressed and let go, as keys() shows it. */
    static String press(String packageName, int keyCode) {
        return packageName + ":" + keyCode + ":down " + packageName + ":" + keyCode + ":up";
    }

    String started() {
        StringBuilder started = new StringBuilder();
        // getNextStartedActivity removes what it returns, so the loop drains the queue and a later
        // call shows only newer launches.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            started.append(intent.getComponent().getPackageName()).append(" ");
        }
        return started.toString().trim();
    }

    void advance(long millis) {
        // Runs main-looper tasks due within that much fake time; advance(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void setState(MediaSession session, int state) {
        // Position 0 at speed 1; only the state value matters here.
        session.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
    }

    @Test
    public void carHostBrowsesMirrorsAndControlsThePlayingApp() {
        // Two pinned apps: com.c.pinned is installed without a session, while B Music has one.
        prefs.edit().putBoolean("advancedEdition", true)
                .putStringSet("selectedApps", new HashSet<>(Arrays.asList("com.c.pinned", "com.b.music"))).commit();
        Players.grantAccess(app);
        Players.install(app, "com.c.pinned", "C Pinned");
        // An HTML label; the expected list shows it as plain A Radio.
        Players.install(app, "com.a.radio", Html.fromHtml("<b>A</b> Radio"));
        Players.start(app, "com.a.radio", "A Radio", PlaybackState.STATE_PAUSED, "News");
        // A car app that is playing, yet the service is expected to mirror B Music and leave Car
        // Music out of the list.
        Players.install(app, "com.car.music", "Car Music", true, true, true);
        Players.start(app, "com.car.music", "Car Music", PlaybackState.STATE_PLAYING, "Car song");
        Players.install(app, "com.b.music", "B Music");
        Players.start(app, "com.b.music", "B Music", PlaybackState.STATE_PLAYING, "Song");
        create();
        assertEquals(PlaybackState.STATE_PLAYING + " Song", shown());

        List<MediaBrowser.MediaItem> items = bindAndBrowse(service);
        String listed = "";
        for (MediaBrowser.MediaItem item : items) {
            listed += item.getMediaId() + "=" + item.getDescription().getTitle() + (item.isPlayable() ? " " : "? ");
        }
        // Expected order: the pinned app without a session first, then the sessions; no title ends
        // in "?", so each item is playable.
        assertEquals("0=C Pinned 1=A Radio 2=B Music ", listed);
        // The fake icons are 48 pixels wide, and the item icon is expected to be 80 pixels wider,
        // 128 in all.
        assertEquals(48 + 80, items.get(0).getDescription().getIconBitmap().getWidth());

        MediaSession.Callback controls = own().callback;
        controls.onPause();
        // Pause on a playing session becomes one play-pause press, down then up, sent to that
        // app's package.
        assertEquals(press("com.b.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys());
        controls.onSkipToNext();
        controls.onSkipToPrevious();
        controls.onStop();
        assertEquals(press("com.b.music", KeyEvent.KEYCODE_MEDIA_NEXT) + " " + press("com.b.music", KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                + " " + press("com.b.music", KeyEvent.KEYCODE_MEDIA_STOP), keys());

        PlaybackState paused = new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build();
        // Robolectric fires these callbacks on the controller the service holds, as if B Music
        // itself had changed.
        shadowOf(service.mediaController).executeOnPlaybackStateChanged(paused);
        // The service's update is only seen after the looper runs it.
        advance(0);
        assertEquals(PlaybackState.STATE_PAUSED + " Song", shown());
        shadowOf(service.mediaController).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Next song").build());
        advance(0);
        assertEquals("Next song", own().metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // Sets B Music paused at its session, so the controller the service reads reports paused
        // too.
        Players.RecordingSession.of(service.mediaController.getSessionToken()).state = paused;
        controls.onPause();
        controls.onPlay();
        controls.onPlayFromSearch("", null);
        controls.onPlayFromSearch("jazz", null);
        // Four calls on a paused app yield two play-pause presses in all; the assertion fixes the
        // count and order, not which call sent each.
        assertEquals(press("com.b.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) + " " + press("com.b.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys());
    }

    @Test
    public void errorsWithoutAccessOrWithoutSessions() {
        // No notification listener is enabled, so the service shows the checkApp error.
        Players.noAccess(app);
        create();
        assertEquals("error: " + app.getString(R.string.checkApp), shown());

        Players.grantAccess(app);
        create();
        MediaSession.Callback controls = own().callback;
        // With access but no sessions, each control is expected to send no key.
        controls.onPlay();
        controls.onPause();
        controls.onSkipToNext();
        controls.onSkipToPrevious();
        controls.onStop();
        assertEquals("", keys());
        assertEquals("error: " + app.getString(R.string.noMusicPlaying), shown());

        // A car app playing alone still counts as no music playing, and the browsed root is empty.
        Players.install(app, "com.car.music", "Car Music", true, true, true);
        Players.start(app, "com.car.music", "Car Music", PlaybackState.STATE_PLAYING, "Car song");
        create();
        assertEquals("error: " + app.getString(R.string.noMusicPlaying), shown());
        assertEquals(0, bindAndBrowse(service).size());
    }

    /**
     * Linear search by title text; null when no item has that title.
     */
    String idOf(List<MediaBrowser.MediaItem> items, String title) {
        for (MediaBrowser.MediaItem item : items) {
            if (title.equals(item.getDescription().getTitle().toString())) {
                return item.getMediaId();
            }
        }
        return null;
    }

    /** Advanced edition, access granted, B Music playing and A Radio paused. */
    List<MediaBrowser.MediaItem> advancedWithPlayers(String... pinned) {
        prefs.edit().putBoolean("advancedEdition", true)
                .putStringSet("selectedApps", new HashSet<>(Arrays.asList(pinned))).commit();
        Players.grantAccess(app);
        Players.install(app, "com.a.radio", "A Radio");
        aRadio = Players.start(app, "com.a.radio", "A Radio", PlaybackState.STATE_PAUSED, "News");
        Players.install(app, "com.b.music", "B Music");
        Players.start(app, "com.b.music", "B Music", PlaybackState.STATE_PLAYING, "Song");
        // Pinned packages use their package name as label, which idOf later looks up; the loop
        // variable hides the field, hence this.app.
        for (String app : pinned) {
            Players.install(this.app, app, app);
        }
        create();
        return bindAndBrowse(service);
    }

    /**
     * Kept so a test can change A Radio's state after the service has started.
     */
    MediaSession aRadio;

    @Test
    public void playFromItemSwitchesToAnotherAppWithASession() {
        List<MediaBrowser.MediaItem> items = advancedWithPlayers();
        // Picking an app that already has a session starts it and mirrors its session at once.
        own().callback.onPlayFromMediaId(idOf(items, "A Radio"), null);
        assertEquals("com.a.radio", started());
        assertEquals(PlaybackState.STATE_PAUSED + " News", shown());
        // While A Radio stays paused, nothing is started even after six seconds.
        advance(6000);
        assertEquals("", started());
        setState(aRadio, PlaybackState.STATE_PLAYING);
        // Once A Radio reports playing, the car host is the first app started within a second.
        advance(1000);
        assertEquals(AUTO, started().split(" ")[0]);
        assertEquals(PlaybackState.STATE_PLAYING + " News", shown());
    }

    @Test
    public void playFromItemLaunchesAPinnedAppAndWaitsForIt() {
        List<MediaBrowser.MediaItem> items = advancedWithPlayers("com.c.pinned", "com.d.pinned");
        // Two pinned apps and two sessions; B Music, the playing one, is last.
        assertEquals(4, items.size());
        assertEquals("B Music", items.get(3).getDescription().getTitle().toString());
        own().callback.onPlayFromMediaId(idOf(items, "com.c.pinned"), null);
        assertEquals("com.c.pinned", started());
        // The pinned app gets a session 2.5 s after launch; within one more second it is mirrored
        // and the car host reopens.
        advance(2500);
        Players.start(app, "com.c.pinned", "C", PlaybackState.STATE_PLAYING, "Jazz");
        advance(1000);
        assertEquals(AUTO, started().split(" ")[0]);
        assertEquals(PlaybackState.STATE_PLAYING + " Jazz", shown());

        own().callback.onPlayFromMediaId(idOf(items, "com.d.pinned"), null);
        assertEquals("com.d.pinned", started());
        // com.d.pinned never gets a session: through 110.5 s nothing starts and no toast shows; at
        // 111.5 s a toast warns, and the car host opens at 121.5 s.
        advance(2500 + 108 * 1000);
        assertEquals("", started());
        assertNull(ShadowToast.getTextOfLatestToast());
        advance(1000);
        assertEquals("Auto will open again in 10 seconds!", ShadowToast.getTextOfLatestToast());
        advance(9000);
        assertEquals("", started());
        advance(1000);
        assertEquals(AUTO, started());

        own().callback.onPlayFromMediaId(idOf(items, "com.d.pinned"), null);
        started();
        // After onDestroy, the pending wait for com.d.pinned starts nothing, even well past the
        // 121.5 s mark.
        service.onDestroy();
        advance(130 * 1000);
        assertEquals("", started());
    }

    @Test
    public void playFromItemOfTheCurrentAppFollowsContinuedPlay() {
        String playing = idOf(advancedWithPlayers(), "B Music");
        own().callback.onPlayFromMediaId(playing, null);
        // Picking the app already playing sends a play-pause press and opens that app; five
        // seconds later the car host is started again.
        assertEquals(press("com.b.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys());
        assertEquals("com.b.music", started());
        advance(5000);
        assertEquals(AUTO, started().split(" ")[0]);

        // With continuedPlay set, no key is sent, and within ten seconds only the app is started,
        // not the car host.
        prefs.edit().putBoolean("continuedPlay", true).commit();
        own().callback.onPlayFromMediaId(playing, null);
        advance(10000);
        assertEquals("", keys());
        assertEquals("com.b.music", started());
    }

    @Test
    public void playFromItemOfAnAppNoLongerRunningShowsTheError() {
        Players.grantAccess(app);
        Players.install(app, "com.a.radio", "A Radio");
        Players.start(app, "com.a.radio", "A Radio", PlaybackState.STATE_PLAYING, "News");
        Players.install(app, "com.b.music", "B Music");
        Players.start(app, "com.b.music", "B Music", PlaybackState.STATE_PAUSED, "Song");
        create();
        List<MediaBrowser.MediaItem> items = bindAndBrowse(service);
        // A Radio plays and B Music is paused, so A Radio is mirrored first.
        assertEquals(PlaybackState.STATE_PLAYING + " News", shown());
        MediaController radio = service.mediaController;
        own().callback.onPlayFromMediaId(idOf(items, "B Music"), null);
        assertEquals(PlaybackState.STATE_PAUSED + " Song", shown());
        // After the switch, a stop from the old controller must not pull the display back to A
        // Radio.
        shadowOf(radio).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1).build());
        advance(0);
        assertEquals(PlaybackState.STATE_PAUSED + " Song", shown());

        MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(MediaSessionManager.class);
        // Only C Other is left as an active session, so A Radio has none when picked, and its
        // label appears in the error.
        shadowOf(sessions).clearControllers();
        Players.install(app, "com.c.other", "C Other");
        Players.start(app, "com.c.other", "C Other", PlaybackState.STATE_PLAYING, "Jazz");
        own().callback.onPlayFromMediaId(idOf(items, "A Radio"), null);
        assertEquals("error: A Radio is not running", shown());
    }
}
