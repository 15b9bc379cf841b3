/*
 * Shows and controls the first active media session that the NotificationListener component can
 * see. onCreate fetches the session list once, takes the transport controls from its first entry
 * and registers a metadata callback on it. Every later call, including button handlers, onResume
 * and the callback, works on index 0 of that same list. onDestroy unregisters the callback.
 */
package dk.belneria.AnyAutoAudio.old;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.belneria.AnyAutoAudio.NotificationListener;
import dk.belneria.AnyAutoAudio.R;

import java.util.List;

public class TestActivity extends AppCompatActivity {
    TextView titleView, artistView, albumView;
    ImageButton playButton;
    /**
     * Filled once in onCreate and never refreshed, so sessions started later are not seen.
     */
    List<MediaController> controllers;
    MediaController.TransportControls transportControls;
    MediaController mediaController;
    MediaController.Callback callback;
    SharedPreferences prefs;

    /**
     * Moves the first session on to its next item.
     */
    public void NextSong(View view) {
    transportControls.skipToNext();
    }

    public void PlayPause(View view) {
        // Always uses the first active session; a session without playback state throws here.
        if (controllers.get(0).getPlaybackState().getState()
                != PlaybackState.STATE_PLAYING) {
            transportControls.play();
           playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            transportControls.pause();
         playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    public void PreviousSong(View view) {
        transportControls.skipToPrevious();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        // Views
        titleView = (TextView)findViewById(R.id.test_title);
        artistView = (TextView)findViewById(R.id.test_artist);
        albumView = (TextView)findViewById(R.id.test_album);
        playButton = (ImageButton)findViewById(R.id.test_play);

        MediaSessionManager mediaManager =
                (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Active sessions are only returned for a notification listener component that the user
        // has enabled.
        controllers = mediaManager.getActiveSessions(new ComponentName(this,
                NotificationListener.class));
        // With no active session there is nothing to show or control.
        if (controllers.isEmpty()) {
            finish();
            return;
        }
        // Controls are taken once from the first session, the same one that mediaController
        // tracks.
        transportControls = controllers.get(0).getTransportControls();

        // Metadata callback
        callback = new MetadataCallback();
        mediaController = controllers.get(0);
        // Stays registered until onDestroy unregisters it.
        mediaController.registerCallback(callback);
    }


    @Override
    protected void onDestroy() {
        // mediaController stays null when onCreate finished early because no session was active.
        if (mediaController != null)
            mediaController.unregisterCallback(callback);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is rebuilt from the live state on each resume, since playback may change
        // elsewhere while the activity is hidden. Example: STATE_PLAYING shows the pause icon.
        if (controllers.get(0).getPlaybackState().getState()
                == PlaybackState.STATE_PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        updateMetadata();
        logQueue();
    }

    public void updateMetadata() {
        // getMetadata is read fresh for each field, so all three fields reflect the controller's
        // current metadata.
        titleView.setText(controllers.get(0).getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        artistView.setText(controllers.get(0).getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
        albumView.setText(controllers.get(0).getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
    }

    public void logQueue() {
        // A null queue means the session publishes no queue; that case is logged instead of
        // printed.
        List<MediaSession.QueueItem> queueList = controllers.get(0).getQueue();
        if (queueList != null) {
            Log.d("TestActivity", queueList.toString());
        } else {
            Log.d("TestActivity", "queueList was NULL");
        }
    }

    // Private classes
    private class MetadataCallback extends MediaController.Callback {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // The metadata passed in is not used; updateMetadata reads it again from the first
            // controller.
            updateMetadata();
        }
    }
}
