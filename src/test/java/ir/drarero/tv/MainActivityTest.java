package ir.drarero.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import ir.drarero.shell.CinematicBackdrop;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererShadowWebView.class)
public class MainActivityTest {
    static final String HOME = "https://app.example/tv";
    private static final String[] TAGS = {"startup_cinema", "startup_brand", "startup_halo", "startup_mark", "startup_progress", "startup_status"};
    private static final Pattern SCENE = Pattern.compile("startup_scene_0(\\d)");

    ActivityController<MainActivity> controller;
    MainActivity activity;
    FrameLayout root;
    WebView web;
    ShadowWebView page;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        page = shadowOf(web);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    WebViewClient client() {
        return page.getWebViewClient();
    }

    View startupOverlay() {
        View cinema = root.findViewWithTag("startup_cinema");
        return cinema == null ? null : (View) cinema.getParent();
    }

    /** The failure overlay, asserting that there is at most one. */
    LinearLayout failure() {
        LinearLayout found = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LinearLayout) {
                assertNull("a second failure overlay", found);
                found = (LinearLayout) root.getChildAt(i);
            }
        }
        return found;
    }

    void assertFailureShows(String message) {
        LinearLayout failure = failure();
        assertNotNull(failure);
        assertEquals(activity.getString(R.string.app_name), ((TextView) failure.getChildAt(0)).getText().toString());
        assertEquals(message, ((TextView) failure.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.startup_retry), ((Button) failure.getChildAt(2)).getText().toString());
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };

    /** Plays a ready HOME page through the activity's clients and lets the overlay fade out. */
    void reveal() {
        client().onPageFinished(web, HOME);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle(1_000);
    }

    @Test
    public void launchShowsHomeUnderStartupOverlay() {
        assertEquals(HOME, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DrareRoTV/0.1"));
        for (String tag : TAGS) assertNotNull(tag, root.findViewWithTag(tag));
        assertTrue(root.findViewWithTag("startup_cinema") instanceof CinematicBackdrop);
        TextView status = root.findViewWithTag("startup_status");
        assertEquals(activity.getString(R.string.startup_loading), status.getText().toString());
        assertSame(root, startupOverlay().getParent());
    }

    @Test
    public void readyPageRevealsWebView() {
        client().onPageStarted(web, HOME, null);
        page.getWebChromeClient().onProgressChanged(web, 60);
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(60, ((ProgressBar) root.findViewWithTag("startup_progress")).getProgress());
        client().onPageFinished(web, HOME);
        ValueCallback<String> first = page.getLastEvaluatedJavascriptCallback();
        assertNotNull(first);
        first.onReceiveValue("false");
        idle(120);
        ValueCallback<String> second = page.getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        assertNotNull(startupOverlay());
        second.onReceiveValue("true");
        idle(1_000);
        assertNull(startupOverlay());
        assertNotEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, web.getImportantForAccessibility());
        assertTrue(web.isFocused());
    }

    @Test
    public void slowStartupWarnsThenFails() {
        idle(8_000);
        TextView status = root.findViewWithTag("startup_status");
        assertEquals(activity.getString(R.string.startup_slow), status.getText().toString());
        assertNull(failure());
        idle(27_000);
        assertNull(startupOverlay());
        assertFailureShows(activity.getString(R.string.startup_failed));
    }

    @Test
    public void failureShowsOnceAndRetryReloadsHome() {
        web.loadUrl(HOME + "/series");
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        client().onReceivedError(web, request(HOME + "/logo.png", false, false), OFFLINE);
        assertFailureShows(activity.getString(R.string.startup_failed));
        assertNull(startupOverlay());

        failure().getChildAt(2).performClick();
        assertNull(failure());
        assertNotNull(startupOverlay());
        assertEquals(HOME, page.getLastLoadedUrl());

        client().onReceivedHttpError(web, request(HOME, true, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertFailureShows(activity.getString(R.string.startup_failed));
    }

    @Implements(Activity.class)
    public static class SplashShadowActivity extends ShadowActivity {
        static SplashScreen.OnExitAnimationListener exit;

        @Implementation
        protected SplashScreen getSplashScreen() {
            return new RoboSplashScreen() {
                @Override public void setOnExitAnimationListener(SplashScreen.OnExitAnimationListener listener) { exit = listener; }
            };
        }
    }

    @Test
    @Config(shadows = SplashShadowActivity.class)
    public void systemSplashIsRemovedAtOnce() {
        SplashScreenView splash = new SplashScreenView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash);
        splash.attachHostWindow(activity.getWindow());
        SplashShadowActivity.exit.onSplashScreenExit(splash);
        assertNull(splash.getParent());
    }

    /** The numbers of the scenes that one draw of the backdrop shows, in drawing order. */
    static String scenes(View cinema) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        cinema.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (Matcher m = SCENE.matcher(shadowOf(canvas).getDescription()); m.find(); ) drawn.append(m.group(1));
        return drawn.toString();
    }

    @Test
    public void backdropCrossFadesScenesAndKeepsTimeWhilePaused() throws InterruptedException {
        View cinema = root.findViewWithTag("startup_cinema");
        for (int wait = 0; wait < 500 && scenes(cinema).isEmpty(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int step = 0; step < 160 && !scenes(cinema).startsWith("3"); step++) idle(100);
        assertEquals("3", scenes(cinema));
        controller.pause();
        idle(5_000);
        controller.resume();
        assertEquals("3", scenes(cinema));
        idle(4_100);
        assertEquals("31", scenes(cinema));
        idle(1_100);
        assertEquals("1", scenes(cinema));
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        assertEquals("", scenes(cinema));
    }
}
