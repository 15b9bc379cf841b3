package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerServicesTest {
    Application app = RuntimeEnvironment.getApplication();

    /** The service that Android binds for an intent, and the permission that guards it. */
    String declared(String action) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), 0);
        return found.get(0).serviceInfo.name + " " + found.get(0).serviceInfo.permission;
    }

    @Test
    public void notificationListenerIsDeclaredAndLogsRemovals() {
        assertEquals(NotificationListener.class.getName() + " android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                declared(NotificationListenerService.SERVICE_INTERFACE));
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification removed = new StatusBarNotification("com.b.music", "com.b.music", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        listener.onNotificationPosted(removed);
        listener.onNotificationRemoved(removed);
        assertEquals(1, ShadowLog.getLogsForTag("Msg").size());
        assertEquals("Notification was removed", ShadowLog.getLogsForTag("Msg").get(0).msg);
    }
}
