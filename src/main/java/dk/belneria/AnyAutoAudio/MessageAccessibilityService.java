/*
 * Accessibility service that asks only for notification-state events. For each such event that
 * carries no Notification payload and has text, it logs the first text entry with the source
 * package. Other events and interruptions are ignored.
 */
package dk.belneria.AnyAutoAudio;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class MessageAccessibilityService extends AccessibilityService {
    String logTag = "toastListerner";



    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Logged for every delivered event, before the type check.
        Log.d(logTag, "woop");
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

            String packageName = (String) event.getPackageName();

            // Events without a Notification payload are toasts; log their text
            if (!(event.getParcelableData() instanceof Notification) && !event.getText().isEmpty()) {
                String logMessage = "Message: " + String.valueOf(event.getText().get(0)) + " [Source: " + packageName + "]";

                Log.d(logTag, logMessage);
            }

        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        // A fresh AccessibilityServiceInfo is built, so this event type is the only one set in the
        // info handed to setServiceInfo.
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        setServiceInfo(serviceInfo);
    }


}
