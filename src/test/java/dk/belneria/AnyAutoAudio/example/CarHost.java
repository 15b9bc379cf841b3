package dk.belneria.AnyAutoAudio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dk.belneria.AnyAutoAudio.AutoMusicService2;
import dk.belneria.AnyAutoAudio.Players;

/**
 * Stand-in for the car host (the car's media screen), which is not rebuilt here: it binds
 * AutoMusicService2 as the host does, connects, browses the root, prints the items and the
 * playback state of the service's session (read through the stand-in session shadows in
 * Players). The user has granted notification access, and one stand-in player app ("Radio") is
 * playing.
 * Run with: mvn -q test -Dtest=CarHost
 */
@RunWith(RobolectricTestRunner.class)
public class CarHost {

    @Test
    public void browse() {
        Application app = RuntimeEnvironment.getApplication();
        Players.grantAccess(app);
        Players.install(app, "org.example.radio", "Radio");
        Players.start(app, "org.example.radio", "Radio", PlaybackState.STATE_PLAYING, "Morning news");

        ComponentName service = new ComponentName(app, AutoMusicService2.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(service);
        AutoMusicService2 created = Robolectric.buildService(AutoMusicService2.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, created.onBind(bind));

        final MediaBrowser[] browser = new MediaBrowser[1];
        browser[0] = new MediaBrowser(app, service, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                System.out.println("connected, root " + browser[0].getRoot());
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                        for (MediaBrowser.MediaItem item : children) {
                            System.out.println("item " + item.getMediaId() + ": " + item.getDescription().getTitle()
                                    + (item.isPlayable() ? " (playable)" : ""));
                        }
                    }
                });
            }
        }, null);
        browser[0].connect();
        shadowOf(Looper.getMainLooper()).idle();
        MediaController session = new MediaController(app, browser[0].getSessionToken());
        PlaybackState state = session.getPlaybackState();
        MediaMetadata metadata = session.getMetadata();
        System.out.println("playback state " + (state == null ? null : state.getState())
                + (state != null && state.getErrorMessage() != null ? ", error: " + state.getErrorMessage() : "")
                + (metadata != null ? ", title: " + metadata.getString(MediaMetadata.METADATA_KEY_TITLE) : ""));
    }
}
