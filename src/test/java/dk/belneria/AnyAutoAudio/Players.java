package dk.belneria.AnyAutoAudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test stand-ins for the other media apps on the phone and for the car host's view of a session: apps
 * installed through the package manager's shadow with a session handed to the MediaSessionManager,
 * and shadows that make Robolectric's host behave as a device's system does here: a MediaSession
 * keeps what it is given and every controller of that session reads it.
 */
public class Players {

    /** No listener is granted access; the support library keeps the last list it read otherwise. */
    public static void noAccess(Context context) {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "");
    }

    public static void grantAccess(Context context) {
        // Grants access to this app's NotificationListener and to no other listener.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
    }

    public static PackageInfo install(Context context, String packageName, CharSequence label) {
        // Defaults: launcher entry and media-button receiver, no car meta-data.
        return install(context, packageName, label, true, true, false);
    }

    /** Installs an app with a launcher entry, a media-button receiver and the car meta-data, as asked. */
    public static PackageInfo install(Context context, String packageName, CharSequence label,
                                      boolean launcher, boolean mediaButton, boolean car) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        if (car) {
            info.applicationInfo.metaData = new Bundle();
            // This meta-data marks a car app. Its resources are registered under the package so
            // that its XML can be read from there.
            info.applicationInfo.metaData.putInt("com.google.android.gms.car.application", R.xml.automotive_app_desc);
            ShadowPackageManager.resources.put(packageName, context.getResources());
        }
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        // 48 × 48 pixels; the service's listing returns it 128 pixels wide.
        packages.setApplicationIcon(packageName,
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
        if (mediaButton) {
            ComponentName receiver = new ComponentName(packageName, packageName + ".MediaButton");
            packages.addReceiverIfNotPresent(receiver);
            packages.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        return info;
    }

    /** Gives an installed app a session in the given state, playing the given title. */
    public static MediaSession start(Context context, final String packageName, String label, int state, String title) {
        // The session is created under the player's package, not the test app's.
        MediaSession session = new MediaSession(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        }, label);
        // Position 0 at speed 1.
        session.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE))
                .addController(new MediaController(context, session.getSessionToken()));
        return session;
    }

    /** What a MediaSession is given, as the car host would read it from the session. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        /**
         * Keyed by token, so a controller and the service's own session can both find what was
         * recorded.
         */
        static final Map<MediaSession.Token, RecordingSession> SESSIONS = new HashMap<>();
        @RealObject MediaSession real;
        public PlaybackState state;
        public MediaMetadata metadata;
        public MediaSession.Callback callback;

        public static RecordingSession of(MediaSession.Token token) {
            return SESSIONS.get(token);
        }

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered after the base constructor, so the session's token is available.
            SESSIONS.put(real.getSessionToken(), this);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Only recorded; tests read it through the RecordingSession and the SessionController.
            this.state = state;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }
    }

    /** A controller reads the state and metadata that its session was given. */
    @Implements(MediaController.class)
    public static class SessionController extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected PlaybackState getPlaybackState() {
            RecordingSession session = RecordingSession.of(real.getSessionToken());
            // Sessions whose shadow is not a RecordingSession fall back to the base shadow.
            return session != null ? session.state : super.getPlaybackState();
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            RecordingSession session = RecordingSession.of(real.getSessionToken());
            return session != null ? session.metadata : super.getMetadata();
        }
    }

    /** As on a device, the list of active sessions is the caller's own to change. */
    @Implements(MediaSessionManager.class)
    public static class ActiveSessions extends ShadowMediaSessionManager {
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // A copy, so the caller may change it without altering the manager's list.
            return new ArrayList<>(super.getActiveSessions(listener));
        }
    }

    /** As on a device, a broadcast carries the intent as it was when it was sent. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SentBroadcasts extends ShadowContextImpl {
        @Implementation
        protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            // A copy, so later changes to the sender's Intent do not alter the broadcast that was
            // recorded.
            super.sendOrderedBroadcast(new Intent(intent), receiverPermission);
        }
    }
}
