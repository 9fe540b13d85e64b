/*
 * Checks push handling under Robolectric, from delivery to the screen the message opens. deliver()
 * finds the service the manifest registers for the messaging event and starts it with the message
 * extras, so MyFirebaseMessagingService runs as on a device, before the call returns. The tests
 * then read what was posted through the NotificationManager shadow, follow the tap intent to
 * MainActivity, and check which message data App keeps.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** Delivers a message to the service the manifest registers for the messaging event. */
    private static void deliver(Intent extras) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.getContext().getPackageName());
        // resolveService gives null when nothing matches, so a missing manifest entry fails on the
        // next line with a NullPointerException rather than the assertion.
        ResolveInfo service = App.getContext().getPackageManager().resolveService(event, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), service.serviceInfo.name);
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1;
        // FirebaseMessagingService here turns the extras into a RemoteMessage and calls
        // onMessageReceived before this returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, event.putExtras(extras)).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageIsNotifiedAndItsActionHandledByMainActivity() {
        deliver(new Intent().putExtra("gcm.notification.body", "새 글이 있습니다").putExtra("action", "openUrl").putExtra("param", "http://app.service.example/p"));
        // get(0) throws when nothing was posted, so a dropped notification fails here.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(text(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("새 글이 있습니다", shadowOf(notification).getContentText());
        assertEquals(R.drawable.noti_icon, notification.getSmallIcon().getResId());
        assertEquals(App.getContext().getColor(R.color.notiIconColor), notification.color);
        assertEquals(App.NOTI_CHANNEL_ID, notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // main() starts MainActivity with an empty intent, so the openUrl action can only reach it
        // through state kept app-wide, not through the tap intent.
        Intent opened = nextStarted(main());
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://app.service.example/p", opened.getStringExtra(BrowserActivity.PARAM_URL));
    }

    @Test
    public void messageWithoutBodyOnlyKeepsItsData() throws Exception {
        deliver(new Intent().putExtra("action", "redirect").putExtra("param", "http://app.service.example/r"));
        // Without the body key the message has no notification part: nothing is posted, yet its
        // data must still land in App.notiJson.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals("http://app.service.example/r", App.notiJson.getString("param"));
    }

    @Test
    public void pushTokenIsMadeOnceThenKept() {
        // The token comes from FirebaseInstanceId, made once at random and kept in preferences, so
        // the bridge must answer with the same string.
        String token = App.getAppNotiKey();
        assertFalse(token.isEmpty());
        assertEquals(token, ((JavascriptBridge) shadowOf(webView(main())).getJavascriptInterface("oozApp")).appNotiKey());
    }
}
