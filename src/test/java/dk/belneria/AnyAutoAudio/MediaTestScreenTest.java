/*
 * Checks the test screen in the old package. With no session it finishes at once. With one it
 * shows title, artist and album, and switches its play button between pause and play icons. Its
 * buttons send pause, play, previous and next through the first active session's transport
 * controls.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTransportControls;

import dk.belneria.AnyAutoAudio.old.TestActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaTestScreenTest {
    Context context = RuntimeEnvironment.getApplication();

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheActiveSessionAndSendsItsControls() {
        Players.grantAccess(context);
        // Access is granted but no session exists, so the screen finishes during create.
        ActivityController<TestActivity> nothingPlaying = Robolectric.buildActivity(TestActivity.class).create();
        assertTrue(nothingPlaying.get().isFinishing());
        nothingPlaying.destroy();
        Players.install(context, "com.b.music", "B Music");
        MediaSession player = Players.start(context, "com.b.music", "B Music", PlaybackState.STATE_PLAYING, "Song");
        player.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putString(MediaMetadata.METADATA_KEY_ALBUM, "Record").build());
        Activity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("Song Band Record", text(activity, R.id.test_title) + " " + text(activity, R.id.test_artist)
                + " " + text(activity, R.id.test_album));
        ImageButton play = (ImageButton) activity.findViewById(R.id.test_play);
        // A playing session shows the pause icon.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Shadow of the same first active session's transport controls, to read the last action
        // sent.
        ShadowTransportControls controls = Shadow.extract(((MediaSessionManager) context.getSystemService(
                Context.MEDIA_SESSION_SERVICE)).getActiveSessions(null).get(0).getTransportControls());
        play.performClick();
        // The click sends pause and flips the icon to play at once, before the session's state
        // changes.
        assertEquals(PlaybackState.ACTION_PAUSE, controls.getLastPerformedAction());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // With the session now paused, the next click sends play.
        player.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        play.performClick();
        assertEquals(PlaybackState.ACTION_PLAY, controls.getLastPerformedAction());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Previous and next sit on either side of the play button, first and third in its parent.
        ViewGroup buttons = (ViewGroup) play.getParent();
        buttons.getChildAt(0).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, controls.getLastPerformedAction());
        buttons.getChildAt(2).performClick();
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, controls.getLastPerformedAction());
    }
}
