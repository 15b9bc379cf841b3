package dk.belneria.AnyAutoAudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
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
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-ins for the other media apps on the phone and for the car host's view of a session: apps
 * installed through the package manager's shadow with a session handed to the MediaSessionManager,
 * and shadows that keep what a MediaSession is given and let every controller of that session
 * read it, as the system's session service would.
 */
public class Players {

    public static void grantAccess(Context context) {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationListener.class).flattenToString());
    }

    public static PackageInfo install(Context context, String packageName, String label) {
        return install(context, packageName, label, true, true, false);
    }

    /** Installs an app with a launcher entry, a media-button receiver and the car meta-data, as asked. */
    public static PackageInfo install(Context context, String packageName, String label,
                                      boolean launcher, boolean mediaButton, boolean car) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        if (car) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putInt("com.google.android.gms.car.application", R.xml.automotive_app_desc);
            ShadowPackageManager.resources.put(packageName, context.getResources());
        }
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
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

    /** Installs the app and gives it a session in the given state, playing the given title. */
    public static MediaSession start(Context context, String packageName, String label, int state, String title) {
        install(context, packageName, label);
        MediaSession session = new MediaSession(context, label);
        session.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        MediaController controller = new MediaController(context, session.getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return session;
    }

    /** What a MediaSession is given, as the car host would read it from the session. */
    @Implements(MediaSession.class)
    public static class RecordingSession extends ShadowMediaSession {
        static final Map<MediaSession.Token, RecordingSession> SESSIONS = new HashMap<>();
        @RealObject MediaSession real;
        public PlaybackState state;
        public MediaMetadata metadata;

        public static RecordingSession of(MediaSession.Token token) {
            return SESSIONS.get(token);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            SESSIONS.put(real.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            SESSIONS.put(real.getSessionToken(), this);
        }
    }

    /** A controller reads the state and metadata that its session was given. */
    @Implements(MediaController.class)
    public static class SessionController extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected PlaybackState getPlaybackState() {
            RecordingSession session = RecordingSession.of(real.getSessionToken());
            return session != null ? session.state : super.getPlaybackState();
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            RecordingSession session = RecordingSession.of(real.getSessionToken());
            return session != null ? session.metadata : super.getMetadata();
        }
    }
}
