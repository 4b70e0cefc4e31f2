/*
 * Drives MainActivity under Robolectric to check WebAuth login and background playback. Each test
 * launches the activity fresh and keeps its Bridge and WebView. WebAuth calls are posted as JSON
 * through the WebView's "androidBridge" interface. Browser redirects arrive through
 * controller.newIntent. Replies are recovered by idling the main looper and parsing the last
 * JavaScript the WebView evaluated. Playback tests flip the shadow AudioManager's music-active
 * flag, and then pause or resume the activity or advance the looper clock.
 */
package com.lorlevia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs, run through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both fields are required by start, and the scheme is the one the manifest routes back to
     * MainActivity.
     */
    static final String START = "{\"url\":\"https://login.test/auth\",\"callbackScheme\":\"com.lorlevia.audio\"}";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    WebView webView;

    /**
     * The provider package is registered before setup(), which runs create through resume, so it
     * is in place while the activity builds its Bridge.
     */
    @Before
    public void launch() {
        PackageInfo provider = new PackageInfo(); // stands in for the phone's WebView provider
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    @Test
    public void startsWithWebAuthInTheBridgeAndLoadsTheStartPage() {
        assertTrue(bridge.getPlugin("WebAuth").getInstance() instanceof WebAuthPlugin);
        assertTrue(webView instanceof CapacitorWebView);
        assertSame(webView, activity.findViewById(com.getcapacitor.android.R.id.webview));
        // The WebView's last load must be the Bridge's app URL, so the start page was requested on
        // launch.
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    // WebAuth

    @Test
    public void pingAnswersOkWithThePackageAsScheme() throws Exception {
        JSONObject data = call("ping", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals("com.lorlevia.audio", data.getString("scheme"));
    }

    @Test
    public void startOpensACustomTabAndTheRedirectResolvesIt() throws Exception {
        // A null reply means start keeps its call open and the WebView has evaluated nothing new.
        assertNull(call("start", START));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://login.test/auth", browser.getDataString());
        assertTrue(browser.hasExtra("android.support.customtabs.extra.SESSION"));

        // The BROWSABLE category lets this intent test the manifest filter. The filter must
        // resolve to MainActivity as singleTask, so the redirect reaches the running activity
        // through newIntent.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorlevia.audio://done"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = activity.getPackageManager().resolveActivity(back, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        JSONObject reply = redirect(back.setData(Uri.parse("COM.Lorlevia.AUDIO://done?code=7")));
        assertEquals("COM.Lorlevia.AUDIO://done?code=7", reply.getJSONObject("data").getString("callbackUrl"));
        // Once resolved, the call is no longer held by the Bridge.
        assertNull(bridge.getSavedCall(reply.getString("callbackId")));
    }

    @Test
    public void startRejectsMissingOptionsAndAMissingBrowser() throws Exception {
        assertEquals("thiếu url hoặc callbackScheme", error(call("start", "{\"url\":\"https://login.test\"}")));
        assertEquals("thiếu url hoặc callbackScheme", error(call("start", "{\"callbackScheme\":\"x\"}")));
        // With checkActivities on, starting an intent that nothing resolves throws, so start
        // reports the missing-browser error.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("máy không có trình duyệt để đăng nhập", error(call("start", START)));
    }

    @Test
    public void otherSchemesLeaveTheLoginWaitingUntilANewStartRejectsIt() throws Exception {
        call("start", START);
        // An https redirect produces no reply, so the first call stays pending. The second start
        // then rejects that first call, and its message is the last JavaScript evaluated.
        assertNull(redirect(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.test/done"))));
        assertEquals("đã mở phiên đăng nhập mới", error(call("start", START)));
    }

    // Background playback

    @Test
    public void pauseWhileMusicPlaysKeepsPlaybackInTheForegroundUntilResume() throws Exception {
        // Drains the stop queued during launch, so the final getNextStoppedService sees only the
        // stop from resume().
        shadowOf(activity).getNextStoppedService(); // from the launch's own onResume
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        controller.pause();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, activity.getPackageManager()
                .getServiceInfo(started.getComponent(), 0).getForegroundServiceType());

        // Flags 0 and start id 1 deliver the started intent as a plain first start.
        PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("playback", shown.getChannelId());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals("On Audio", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.resume();
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test
    public void pauseWithoutMusicStartsNothing() {
        controller.pause();
        assertNull(shadowOf(activity).getNextStartedService());
    }

    /**
     * Each check advances five seconds. Five silent checks, one active check and five more silent
     * checks leave the service running, because the active one restarts the count. The sixth
     * silent check in a row stops it.
     */
    @Test
    public void sixSilentChecksInARowStopPlayback() {
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 1).get();
        ShadowAudioManager audio = shadowOf(service.getSystemService(AudioManager.class));
        checks(5);
        audio.setIsMusicActive(true);
        checks(1);
        audio.setIsMusicActive(false);
        checks(5);
        assertFalse(shadowOf(service).isStoppedBySelf());
        checks(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Calls WebAuth as the web layer's JavaScript does; returns its reply, or null while it is open. */
    JSONObject call(String method, String options) throws Exception {
        // The prior script is kept so that reply() can tell a new evaluation from none.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"pluginId\":\"WebAuth\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + ",\"callbackId\":\"" + System.nanoTime() + "\"}");
        // Queuing a countdown on the Bridge after the message and waiting for it lets the plugin
        // method run before the reply is read.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await();
        return reply(before);
    }

    JSONObject redirect(Intent intent) throws Exception {
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        controller.newIntent(intent);
        return reply(before);
    }

    JSONObject reply(String before) throws Exception {
        // Idling the main looper runs the evaluateJavascript posted by the reply.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps what lies between the first '(' and the last character, so a script such as
        // f({"a":1}) yields {"a":1}.
        return js == null || js.equals(before) ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    static void checks(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
