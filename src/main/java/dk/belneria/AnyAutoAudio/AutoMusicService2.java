/*
 * Mirrors another app's media session into this service's own MediaSession, so a media browser
 * client can show and control apps that are not themselves browsable. onCreate reads the active
 * sessions through the notification listener component, drops car apps, picks a controller and
 * copies its metadata and playback state; ControllerCallback keeps copying them as they change.
 * onLoadChildren lists apps as playable items whose ids index appPackages, and onPlayFromMediaId
 * uses that index to rebind, or to launch the app and poll until it plays before opening the
 * package named by R.string.autoPackage. Client transport commands are relayed to the controlled
 * app as media key broadcasts.
 */
package dk.belneria.AnyAutoAudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoMusicService2 extends MediaBrowserService {

    /**
     * Controller of the app whose state is mirrored into session; null until onCreate finds a
     * session, and the transport callbacks in SessionCallback return early while it is null.
     */
    MediaController mediaController;
    /**
     * Controller that waitForPlayback polls; it keeps its previous value when the requested
     * package has no session.
     */
    MediaController playingController;
    ControllerCallback controllerCallback;
    MediaController.TransportControls transportControls;
    private MediaSession session;
    /**
     * Active sessions visible through the notification listener; null when listener access was not
     * granted, and replaced as a whole by sessionsListener.
     */
    List<MediaController> controllers;
    String currentPackage;
    /**
     * Package behind each browse item, in item order: the item with media id n belongs to
     * appPackages.get(n).
     */
    List<String> appPackages = new ArrayList<>();
    boolean loaded;
    boolean hasError = false;
    boolean resumeAllowed = true;
    boolean keepAlive = true;
    /**
     * Pending poll posted on handler; both polling paths store their runnable here so they can
     * remove it.
     */
    Runnable launchChecker;
    /**
     * Read from preferences in onCreate; gates listing the selected apps in onLoadChildren and the
     * launch-and-poll flow in onPlayFromMediaId.
     */
    boolean advancedEdition = false;
    SharedPreferences prefs;
    /**
     * Packages chosen in preferences, read once at creation; null when the preference was never
     * saved, which onLoadChildren turns into the checkApp error.
     */
    Set<String> selectedApps;
    String previousPackage = null;
    boolean playing = false;
    SessionCallback sessionCallback = new SessionCallback();
    /**
     * Tick counter shared by both polling loops; tick 110 shows the warning toast and tick 120
     * ends the wait.
     */
    Integer waitCount = 0;
    /**
     * Created with the no-argument constructor, so polls run on the looper of the thread that
     * constructs the service.
     */
    final Handler handler = new Handler();
    /**
     * Snapshot of the packages with sessions, taken by the last onLoadChildren; onPlayFromMediaId
     * checks it to choose its launch path.
     */
    ArrayList<String> controllerPackages = new ArrayList<String>();
    MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    /**
     * Builds a playable browse item with the app label as title, id as media id and the app icon
     * padded by 80 pixels in each dimension. When the package is not installed the exception is
     * printed and the item carries no icon.
     */
    private MediaBrowser.MediaItem createMediaItem(String packageName, String title, Integer id) {
        Bitmap bitmap = null;
        PackageManager packageManager = getPackageManager();
        try {
            Drawable icon = packageManager.getApplicationIcon(packageName);
            if(icon instanceof BitmapDrawable){
                bitmap = padBitmap(((BitmapDrawable)icon).getBitmap(), 80, 80);
            }
            else {
                // A non-bitmap drawable, such as an adaptive icon, is drawn onto a bitmap of its
                // intrinsic size, which is then padded.
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                        icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                // Drawables paint only inside their bounds, which start empty, so without this the
                // bitmap would stay blank.
                icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                icon.draw(new Canvas(bitmap));
                bitmap = padBitmap(bitmap, 80, 80);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MediaDescription.Builder builder = new MediaDescription.Builder();
            builder.setMediaId(title);
            builder.setTitle(title);
            // This replaces the title set as media id two lines up; the numeric id is what
            // onPlayFromMediaId parses back.
            builder.setMediaId(id.toString());
            builder.setIconBitmap(bitmap);
        MediaDescription result = builder.build();

        // A playable item makes the client call onPlayFromMediaId when it is picked, instead of
        // browsing into it.
        return new MediaBrowser.MediaItem(result, MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Copies the mirrored app's current metadata and playback state onto this session;
     * mediaController must be non-null.
     */
    private void updateSessionState() {
        session.setMetadata(mediaController.getMetadata());
        session.setPlaybackState(mediaController.getPlaybackState());
    }

    /**
     * Presses play/pause for the controlled app by broadcasting a key-down and then a key-up media
     * button intent limited to its package. The key toggles, so callers check the playback state
     * before sending it.
     */
    private void sendPlayPauseKey() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mediaController.getPackageName());
        synchronized (this) {
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            sendOrderedBroadcast(intent, null);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Rebinds mediaController to the first session of package pkg.
     */
    private void switchToApp(String pkg) {
        if(previousPackage != null){
            previousPackage = currentPackage;
        }
        // match ends true only when the loop broke on a controller of pkg.
        Boolean match = false;
        if(controllers != null) {
            for (MediaController controller : controllers) {
                if (controller.getPackageName().equals(pkg)) {
                    match = true;
                    // Unregistering first stops updates from the old app from overwriting the
                    // session after the switch.
                    if (mediaController != null)
                        mediaController.unregisterCallback(controllerCallback);
                    mediaController = controller;
                    controllerCallback = new ControllerCallback();
                    mediaController.registerCallback(controllerCallback);
                    currentPackage = pkg;
                    break;
                } else {
                    match = false;
                }
            }
        }
        // With no match, the error is shown and stays; mediaController keeps its old value.
        if(!match){
            // The label is looked up only to word the error; a package that is not installed gets
            // the generic message.
            final PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(pkg, 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            if(ai != null){
                showError(ai.loadLabel(pm)+" is not running");
            }else{
                showError("App is not running");
            }
            return;
        }
        Log.d("AutoMusicService", "newMusicApp");
        // Copies the new app's state now rather than waiting for its next change to reach
        // ControllerCallback.
        session.setPlaybackState(mediaController.getPlaybackState());
        session.setMetadata(mediaController.getMetadata());
    }

    /**
     * Puts the session in STATE_ERROR with the message and clears metadata, so the client shows
     * the text instead of a track. The next state copied from a controller replaces it.
     */
    private void showError(String errorMessage) {
        // Show the error message in single-line media controller
        hasError = true;
        PlaybackState.Builder playbackState = new PlaybackState.Builder();
        playbackState.setErrorMessage(errorMessage);
        playbackState.setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
        session.setMetadata(null);
        session.setPlaybackState(playbackState.build());
    }

    /**
     * Returns a new bitmap padWidth wider and padHeight taller with bmp centred; a 96x96 icon with
     * 80, 80 becomes 176x176, drawn at offset 40, 40 inside a transparent border.
     */
    public Bitmap padBitmap(Bitmap bmp, int padWidth, int padHeight) {
        Bitmap padded = Bitmap.createBitmap(
                bmp.getWidth() + padWidth,
                bmp.getHeight() + padHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(padded);
        // Alpha 0 leaves the border transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(bmp, (float)padWidth / 2, (float)padHeight / 2, null);
        return padded;
    }
    /**
     * Polls until the app in packageName plays, then opens the launch intent of
     * R.string.autoPackage and mirrors the state. The first check runs after 5 seconds and then
     * every second, so tick 110 and its toast fall near 114 seconds and tick 120 ends the wait
     * near 124 seconds, opening the launch intent whether or not playback started.
     */
    public void waitForPlayback(String packageName) {
        for (MediaController controller : controllers) {
            if(controller.getPackageName().equals(packageName)) {
                playingController = controller;
                break;
            }
        }
        playing = false;
        launchChecker = new Runnable(){
        public void run(){
            final Intent autoApp = getPackageManager().getLaunchIntentForPackage(getString(R.string.autoPackage));
            Log.d("AutoMusicService", "NOT PLAYING!");
            waitCount += 1;
            try {
                // A null playback state or a null playingController throws here and is caught
                // below.
                if (playingController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                    Log.d("AutoMusicService", "PLAYING!");
                    playing = true;
                    handler.removeCallbacks(launchChecker);
                    startActivity(autoApp);
                    updateSessionState();
                }
            }catch (NullPointerException e){
                e.printStackTrace();
                handler.removeCallbacks(launchChecker);
            }
            Log.d("AutoMusicService", "Playing: "+ String.valueOf(playing));
            Log.d("AutoMusicService", waitCount.toString());
            if(waitCount == 110){
                Toast.makeText(getApplication(), "Auto will open again in 10 seconds!", Toast.LENGTH_LONG).show();
            }
            // Reposting this runnable continues the poll; once playing, or at tick 120, it stops
            // and the launch intent opens.
            if(!playing && waitCount < 120) {
                handler.postDelayed(this, 1000);
                updateSessionState();
            }else{
                handler.removeCallbacks(launchChecker);
                startActivity(autoApp);
                // Reset so the next wait counts again from tick 1.
                waitCount = 0;
            }
        }
        };
        handler.postDelayed(launchChecker, 5000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are read only here, so changes to selectedApps or advancedEdition take
        // effect when the service is created again.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        selectedApps = prefs.getStringSet("selectedApps", null);
        if (prefs.getBoolean(getString(R.string.advancedEdition), false))
            advancedEdition = true;
        session = new MediaSession(this, "AutoMusicService");
        // Publishes the session token so connected browser clients send their commands to
        // sessionCallback.
        setSessionToken(session.getSessionToken());
        session.setCallback(sessionCallback);
        session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())) {
            MediaSessionManager sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName cn = new ComponentName(this, NotificationListener.class);
            // Reading other apps' sessions requires the enabled notification listener component
            // checked above.
            controllers = sessionManager.getActiveSessions(cn);
            sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> list) {
                    // Later lists replace controllers without the car-app filter below, which runs
                    // only on this first list.
                    controllers = list;
                }
            };
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, cn);
            controllerCallback = new ControllerCallback();
            // controllers is only non-null here because the notification listener check above
            // passed; getActiveSessions needs that listener component to be enabled.
            // Drop sessions of Android Auto apps
            for (int i = 0; i < controllers.size(); i++) {
                final PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(controllers.get(i).getPackageName(), PackageManager.GET_META_DATA);
                } catch (final PackageManager.NameNotFoundException e) {
                }
                if(ai != null) {
                    // loadXmlMetaData returns null when the app declares no such meta-data entry,
                    // so only apps that declare it are dropped.
                    if (ai.loadXmlMetaData(pm, "com.google.android.gms.car.application") != null) {
                        // Stepping i back after a removal keeps the entry that shifted into slot i
                        // from being skipped.
                        controllers.remove(i);
                        i--;
                    }
                }
            }
            // Prefers the first playing session; each error shown for a non-playing one is
            // overwritten once a controller is chosen and its state copied below.
            if(controllers.size() > 0) {
                for (MediaController controller : controllers) {
                    Log.d("AutoMusicService", controller.getPackageName());
                    try {
                        if (controller.getPlaybackState().getState() != PlaybackState.STATE_PLAYING) {
                            showError(getString(R.string.noMusicPlaying));
                        } else {
                            mediaController = new MediaController(this, controller.getSessionToken());
                            currentPackage = mediaController.getPackageName();
                            break;
                        }
                    } catch (NullPointerException e) {
                        showError(getString(R.string.noMusicPlaying));
                    }
                }
                // No session is playing, so the first remaining one is mirrored.
                if (mediaController == null) {
                    if (controllers.size() > 0) {
                        mediaController = controllers.get(0);
                        currentPackage = mediaController.getPackageName();
                    }
                }
                if(currentPackage == null)
                    currentPackage = "";
                mediaController.registerCallback(controllerCallback);
                // Obtained from the controller chosen here.
                transportControls = mediaController.getTransportControls();
                session.setPlaybackState(mediaController.getPlaybackState());
                session.setMetadata(mediaController.getMetadata());
                loaded = false;
            }else{
                // Every active session was a car app, or none was active.
                showError(getString(R.string.noMusicPlaying));
            }
        } else if(!NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName())){
            // Without listener access no sessions can be read, so only this error is shown.
            showError(getString(R.string.checkApp));
            Log.d("AutoMusicService", "checkApp 1");
        }
    }
    @Override
    public void onDestroy() {
        // Polls still queued on the handler are dropped, so none runs on the released session.
        session.release();
        handler.removeCallbacksAndMessages(null);
        // Set only when listener access was granted in onCreate.
        if (sessionsListener != null)
            ((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE)).removeOnActiveSessionsChangedListener(sessionsListener);
        appPackages.clear();
    }

    /**
     * Gives every client the same root, so any caller can browse the app list.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    /**
     * Ignores parentId and returns one flat list: in the advanced edition, selected apps without
     * an active session first, then each app with one. Selected {A, B} with sessions for B and C
     * gives appPackages [A, B, C] and ids 0, 1, 2. Packages that are not installed are skipped
     * without using an id, keeping ids equal to indexes.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        Integer id = 0;
            // appPackages is rebuilt in the same order as mediaItems, so each item's id matches
            // its index in appPackages; onPlayFromMediaId depends on that match.
            appPackages.clear();
            controllerPackages.clear();
            final PackageManager pm = getApplicationContext().getPackageManager();
        try {
            // With controllers null this throws; the trace is printed and controllerPackages stays
            // empty.
            if (controllers.size() > 0) {
                for (MediaController controller : controllers) {
                    String packageName = controller.getPackageName();
                    controllerPackages.add(packageName);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
            if(advancedEdition) {
                try {
                    for (String selectedApp : selectedApps) {
                        try {
                            String appName = pm.getApplicationLabel(pm.getApplicationInfo(selectedApp, PackageManager.GET_META_DATA)).toString();
                            if(!controllerPackages.contains(selectedApp)){
                            appPackages.add(selectedApp);
                            mediaItems.add(createMediaItem(selectedApp, appName, id));
                            id += 1;}
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                }catch (NullPointerException e){
                            showError(getString(R.string.checkApp));
                            Log.d("AutoMusicService", "checkApp 2");
                        }
            }

            try {
                if (controllers.size() > 0) {
                    for (MediaController controller : controllers) {
                        try {
                            String packageName = controller.getPackageName();
                            String appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
                            appPackages.add(packageName);
                            mediaItems.add(createMediaItem(packageName, appName, id));
                            id += 1;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    showError(getString(R.string.noMusicPlaying));
                }
            }catch (NullPointerException e){
                showError(getString(R.string.checkApp));
                Log.d("AutoMusicService", "checkApp 3");
            }
        // The list is sent even when an error was shown, possibly empty.
        result.sendResult(mediaItems);
        Log.d("AutoMusicService", "onloadchildren");
    }

    /**
     * Registered only on mediaController; keeps the mirrored session in step with the controlled
     * app. Each handler reads the missing half from mediaController, so metadata and state are set
     * together.
     */
    private final class ControllerCallback extends MediaController.Callback {
        @Override
        public void onSessionDestroyed() {
            showError("App not playing");
            Log.d("AutoMusicService", "onSessionDestroyed");
        }
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            session.setMetadata(mediaController.getMetadata());
            session.setPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            session.setMetadata(metadata);
            session.setPlaybackState(mediaController.getPlaybackState());
        }
    }
    /**
     * Receives the client's commands on this service's session and relays them to the controlled
     * app.
     */
    private final class SessionCallback extends MediaSession.Callback{

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }


        @Override
        public void onPause() {
            if (mediaController == null)
                return; // No app to control; the error stays shown.
            try {
                // The key toggles, so it is sent only while the app plays; a null playback state
                // throws and is caught.
                if (mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                    sendPlayPauseKey();
                    Log.d("AutoMusicService", "pause3");
                }else if(mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING && resumeAllowed){
                    sendPlayPauseKey();
                    Log.d("AutoMusicService", "pause4");
                }
                // Cleared after every pause request and set nowhere else in this class.
                resumeAllowed = false;}catch (NullPointerException e){e.printStackTrace();}
            updateSessionState();
        }

        @Override
        public void onPlay() {
            if (mediaController == null)
                return; // No app to control; the error stays shown.
            // The key toggles, so it is not sent to an app that already plays.
            PlaybackState state = mediaController.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                updateSessionState();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(mediaController.getPackageName());
            synchronized (this) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                sendOrderedBroadcast(intent, null);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                sendOrderedBroadcast(intent, null);
            }
            updateSessionState();
        }

        @Override
        public void onSeekTo(long position) {
            // Seeking is not supported
        }

        /**
         * The media id is the index into appPackages from the last onLoadChildren. Without the
         * advanced edition a pick only rebinds. With it, picking the current app relaunches it
         * (pausing first and waiting for playback unless continuedPlay is set); picking another
         * app with a session launches it, waits and rebinds; picking one without a session
         * launches it and polls the session list until it plays.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Integer id = Integer.valueOf(mediaId);
            if(advancedEdition) {
                // currentPackage may be null when onCreate found no session, and equals below
                // would then throw.
                if (currentPackage == null) {
                    currentPackage = "";
                }
                if (currentPackage.equals(appPackages.get(id))) {//Same app is selected
                    Log.d("AutoMusicService", "App is selected");
                    final Intent newMusicApp = getPackageManager().getLaunchIntentForPackage(appPackages.get(id));
                    // With continuedPlay set the app is only brought forward, with no pause and no
                    // wait for playback.
                    if (prefs.getBoolean("continuedPlay", false) == false) {
                        Log.d("AutoMusicService", "continuedPlay false!");
                        try {
                            if (mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                                sendPlayPauseKey();}
                        }catch(NullPointerException e){e.printStackTrace();}
                        startActivity(newMusicApp);
                        waitForPlayback(appPackages.get(id));
                    }else{
                        startActivity(newMusicApp);
                        Log.d("AutoMusicService", "continuedPlay true!");
                    }
                }else {
                    Log.d("AutoMusicService", "Current app is not selected");
                        if (controllerPackages.contains(appPackages.get(id))) {
                            Log.d("AutoMusicService", "New app has controller");
                            if (controllers != null) {
                                for (MediaController controller : controllers) {
                                    if (controller.getPackageName().equals(appPackages.get(id))) {
                                        final Intent newMusicApp = getPackageManager().getLaunchIntentForPackage(appPackages.get(id));
                                        // The wait's first check is 5 seconds away, so the launch
                                        // and rebind below happen before it.
                                        waitForPlayback(appPackages.get(id));
                                        startActivity(newMusicApp);
                                        switchToApp(appPackages.get(id));
                                        break;
                                    }
                                }
                            }
                        } else {
                            final Intent newMusicApp = getPackageManager().getLaunchIntentForPackage(appPackages.get(id));
                            startActivity(newMusicApp);
                            Log.d("AutoMusicService", "No controller");
                            // Captured as final so the runnable can compare against it.
                            final String pkg = appPackages.get(id);
                            waitCount = 0;
                            launchChecker = new Runnable(){
                                public void run(){
                                    final Intent autoApp = getPackageManager().getLaunchIntentForPackage(getString(R.string.autoPackage));
                                    waitCount += 1;
                                    Log.d("AutoMusicService", waitCount.toString());
                                    Boolean playing = false;
                                        // Reads the controllers field on each tick, so a session
                                        // the launched app opens later, delivered by
                                        // sessionsListener, is found here.
                                        for (MediaController controller : controllers) {
                                            Log.d("AutoMusicService", controller.getPackageName());
                                            if (controller.getPackageName().equals(pkg)) {
                                                Log.d("AutoMusicService", controller.getPackageName()+ " match!");
                                                try {
                                                    if (controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                                                        handler.removeCallbacks(launchChecker);
                                                        playing = true;
                                                        // Rebinding makes later commands and mirroring
                                                        // follow the newly launched app.
                                                        switchToApp(controller.getPackageName());
                                                        startActivity(autoApp);
                                                        updateSessionState();
                                                        waitCount = 0;
                                                        break;
                                                    }
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    if(waitCount == 110){
                                        Toast.makeText(getApplication(), "Auto will open again in 10 seconds!", Toast.LENGTH_LONG).show();
                                    }
                                    // The first tick comes after 2.5 seconds, so tick 120 ends the
                                    // wait near 121.5 seconds.
                                    if(!playing && waitCount < 120) {
                                        handler.postDelayed(this, 1000);
                                    }else{
                                        handler.removeCallbacks(launchChecker);
                                        startActivity(autoApp);
                                        waitCount = 0;
                                    }

                                }
                            };
                            handler.postDelayed(launchChecker, 2500);
                        }
                    }

            }else {
                // switchToApp shows an error when the chosen app has no session.
                switchToApp(appPackages.get(id));
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Only an empty query is handled; a non-empty query does nothing.
            if (TextUtils.isEmpty(query)) {
                // The user provided generic string e.g. 'Play music'
                onPlay();
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }

        /**
         * Relays a next-track key press to the controlled app and then copies its state.
         */
        @Override
        public void onSkipToNext() {
            if (mediaController == null)
                return; // No app to control; the error stays shown.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(mediaController.getPackageName());
            synchronized (this) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                sendOrderedBroadcast(intent, null);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                sendOrderedBroadcast(intent, null);
            }
            updateSessionState();

        }

        /**
         * Relays a previous-track key press to the controlled app and then copies its state.
         */
        @Override
        public void onSkipToPrevious() {
            if (mediaController == null)
                return; // No app to control; the error stays shown.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(mediaController.getPackageName());
            synchronized (this) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                sendOrderedBroadcast(intent, null);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                sendOrderedBroadcast(intent, null);
            }
            updateSessionState();
        }
        /**
         * Relays a stop key press to the controlled app and then copies its state.
         */
        @Override
        public void onStop() {
            if (mediaController == null)
                return; // No app to control; the error stays shown.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(mediaController.getPackageName());
            synchronized (this) {
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                sendOrderedBroadcast(intent, null);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                sendOrderedBroadcast(intent, null);
            }
            updateSessionState();
        }

    }
}
