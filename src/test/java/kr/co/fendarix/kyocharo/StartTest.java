package kr.co.fendarix.kyocharo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainActivityAfterOneSecond() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("action", "redirect").putExtra("param", "http://app.service.example/notice");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(App.NOTI_CHANNEL_ID));
        assertEquals("redirect", App.notiJson.optString("action"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(intro).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id._webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("oozApp"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started: " + shadowOf(webView).getLastLoadedUrl());
    }
}
