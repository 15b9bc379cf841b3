/*
 * Checks the two listener services declared for this app and what they log. Each is resolved by
 * its service action, to learn its class and the permission that guards binding, then driven
 * directly. The notification listener is expected to log a removal under the Msg tag but nothing
 * for a post. The accessibility service is expected to ask for notification-state events and to
 * log as a message only those that carry text and no Notification.
 */
package dk.belneria.AnyAutoAudio;

import static org.junit.Assert.assertEquals;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerServicesTest {
    Application app = RuntimeEnvironment.getApplication();

    /** The service that Android binds for an intent, and the permission that guards it. */
    String declared(String action) {
        // Resolves within this app only; found.get(0) needs at least one match, or it throws.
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
        // A post then a removal give exactly one Msg log, so the post logs nothing under that tag.
        listener.onNotificationPosted(removed);
        listener.onNotificationRemoved(removed);
        assertEquals(1, ShadowLog.getLogsForTag("Msg").size());
        assertEquals("Notification was removed", ShadowLog.getLogsForTag("Msg").get(0).msg);
    }

    @Test
    public void toastLoggerLogsToastsOnly() {
        assertEquals(MessageAccessibilityService.class.getName() + " android.permission.BIND_ACCESSIBILITY_SERVICE",
                declared(AccessibilityService.SERVICE_INTERFACE));
        MessageAccessibilityService service = Robolectric.buildService(MessageAccessibilityService.class).create().get();
        service.onServiceConnected();
        // mInfo is a private framework field, read by reflection to see what the service set on
        // connect.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);

        AccessibilityEvent toast = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.setPackageName("com.b.music");
        toast.getText().add("Saved to your library");
        service.onAccessibilityEvent(toast);
        AccessibilityEvent notification = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        notification.setPackageName("com.b.music");
        notification.getText().add("Now playing");
        // Parcelable data marks a real notification, which is not logged as a message.
        notification.setParcelableData(new Notification());
        service.onAccessibilityEvent(notification);
        // An event with no text is not logged as a message either.
        AccessibilityEvent empty = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        empty.setPackageName("com.b.music");
        service.onAccessibilityEvent(empty);

        String messages = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("toastListerner")) {
            // Other lines under the tag are skipped; only those starting with "Message: " count.
            messages += item.msg.startsWith("Message: ") ? item.msg + ";" : "";
        }
        assertEquals("Message: Saved to your library [Source: com.b.music];", messages);
    }
}
