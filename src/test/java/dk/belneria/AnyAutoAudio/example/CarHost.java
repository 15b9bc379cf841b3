package dk.belneria.AnyAutoAudio.example;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.belneria.AnyAutoAudio.AutoMusicService2;
import dk.belneria.AnyAutoAudio.AutoMusicServiceTest;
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
        // Access, install and playback are set up before the service is built, so they are in
        // place when it starts.
        Players.grantAccess(app);
        Players.install(app, "org.example.radio", "Radio");
        Players.start(app, "org.example.radio", "Radio", PlaybackState.STATE_PLAYING, "Morning news");

        AutoMusicService2 service = Robolectric.buildService(AutoMusicService2.class).create().get();
        for (MediaBrowser.MediaItem item : AutoMusicServiceTest.bindAndBrowse(service)) {
            System.out.println("item " + item.getMediaId() + ": " + item.getDescription().getTitle()
                    + (item.isPlayable() ? " (playable)" : ""));
        }
        // The session is read through a controller on the service's token, as a host would.
        MediaController session = new MediaController(app, service.getSessionToken());
        PlaybackState state = session.getPlaybackState();
        MediaMetadata metadata = session.getMetadata();
        // State, error and metadata may each be null, so each part prints only when present; a
        // missing state prints "null".
        System.out.println("playback state " + (state == null ? null : state.getState())
                + (state != null && state.getErrorMessage() != null ? ", error: " + state.getErrorMessage() : "")
                + (metadata != null ? ", title: " + metadata.getString(MediaMetadata.METADATA_KEY_TITLE) : ""));
    }
}
