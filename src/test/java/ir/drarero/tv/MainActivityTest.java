/*
 * Robolectric tests drive MainActivity through the WebViewClient and WebChromeClient it installs,
 * feeding them page events, errors, key events and lifecycle calls. They then read the view tree
 * under the content view: a FrameLayout root holding the WebView first, the startup overlay found
 * through its tagged backdrop, and at most one LinearLayout failure overlay. Timing tests advance
 * the paused main looper with idle(). RendererShadowWebView completes visual-state callbacks on
 * that looper, so a readiness probe answered with "true" leads to the overlay fading out. Each
 * test starts from an activity freshly set up in launch().
 */
package ir.drarero.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import ir.drarero.shell.CinematicBackdrop;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererShadowWebView.class)
public class MainActivityTest {
    /**
     * This page is loaded at launch and on retry; navigation keeps its host and the paths below it
     * in the WebView.
     */
    private static final String HOME = "https://app.example/tv";
    /**
     * Each part of the startup overlay must carry one of these tags.
     */
    private static final String[] TAGS = {"startup_cinema", "startup_brand", "startup_halo", "startup_mark", "startup_progress", "startup_status"};
    /**
     * Matches the scene drawables named in the shadow canvas's draw record; the group is the scene
     * digit that scenes() collects.
     */
    private static final Pattern SCENE = Pattern.compile("startup_scene_0(\\d)");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView web;
    private ShadowWebView page;
    private long launchedAt;

    @Before
    public void launch() {
        // This is read before setup() so that the timed tests can measure from launch, as in
        // idle(launchedAt + 7_900 - now).
        launchedAt = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
        root = (FrameLayout) web.getParent();
        page = shadowOf(web);
    }

    private static WebView webOf(Activity activity) {
        // Relies on the WebView being the first child of root, which is the first child of the
        // content view.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs the tasks that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private View startupOverlay() {
        // The overlay is the backdrop's parent; null means it has been removed.
        View cinema = root.findViewWithTag("startup_cinema");
        return cinema == null ? null : (View) cinema.getParent();
    }

    /** The failure overlay, asserting that there is at most one. */
    private LinearLayout failure() {
        LinearLayout found = null;
        // Scans all of root's children so that a duplicate failure overlay fails the test instead
        // of going unnoticed.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LinearLayout) {
                assertNull("a second failure overlay", found);
                found = (LinearLayout) root.getChildAt(i);
            }
        }
        return found;
    }

    private void assertFailureShows(String message) {
        LinearLayout failure = failure();
        assertNotNull(failure);
        // The children are the title, the message and the retry button, in that order.
        assertEquals(activity.getString(R.string.app_name), ((TextView) failure.getChildAt(0)).getText().toString());
        assertEquals(message, ((TextView) failure.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.startup_retry), ((Button) failure.getChildAt(2)).getText().toString());
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure, as when the device is offline.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };

    /** Plays a ready HOME page through the activity's clients and lets the overlay fade out. */
    private void reveal() {
        // Finishing the page makes the activity evaluate a readiness probe, and answering "true"
        // lets it request a frame; the 1 s idle covers that callback and the fade.
        client().onPageFinished(web, HOME);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle(1_000);
    }

    @Test
    public void launchShowsHomeUnderStartupOverlay() throws PackageManager.NameNotFoundException {
        // The manifest must resolve both the leanback and the normal launcher intent to this
        // activity, with the expected theme, icon and banner.
        PackageManager packages = activity.getPackageManager();
        Intent launch = packages.getLeanbackLaunchIntentForPackage(activity.getPackageName());
        assertEquals(activity.getComponentName(), launch.getComponent());
        assertEquals(activity.getComponentName(), packages.getLaunchIntentForPackage(activity.getPackageName()).getComponent());
        ActivityInfo info = packages.getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.DrareRo, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon);
        assertEquals(R.drawable.tv_banner, info.applicationInfo.banner);
        assertEquals(HOME, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DrareRoTV/0.1"));
        for (String tag : TAGS) assertNotNull(tag, root.findViewWithTag(tag));
        assertTrue(root.findViewWithTag("startup_cinema") instanceof CinematicBackdrop);
        TextView status = root.findViewWithTag("startup_status");
        assertEquals(activity.getString(R.string.startup_loading), status.getText().toString());
        // The overlay is a direct child of root, stacked over the WebView.
        assertSame(root, startupOverlay().getParent());
    }

    @Test
    public void readyPageRevealsWebView() {
        client().onPageStarted(web, HOME, null);
        // Reporting 60 then 40 leaves the bar at 60, because startup progress never falls.
        page.getWebChromeClient().onProgressChanged(web, 60);
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(60, ((ProgressBar) root.findViewWithTag("startup_progress")).getProgress());
        client().onPageFinished(web, HOME);
        ValueCallback<String> first = page.getLastEvaluatedJavascriptCallback();
        assertNotNull(first);
        // "false" means not ready yet; within 120 ms the activity probes again with a fresh
        // callback while the overlay stays.
        first.onReceiveValue("false");
        idle(120);
        ValueCallback<String> second = page.getLastEvaluatedJavascriptCallback();
        assertNotSame(first, second);
        assertNotNull(startupOverlay());
        second.onReceiveValue("true");
        idle(1_000);
        // After "true" and the frame, the overlay is gone, the WebView is no longer hidden from
        // accessibility services, and it holds focus.
        assertNull(startupOverlay());
        assertNotEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, web.getImportantForAccessibility());
        assertTrue(web.isFocused());
    }

    @Test
    public void slowStartupWarnsThenFails() {
        TextView status = root.findViewWithTag("startup_status");
        // Measured from launch, the status still reads loading at 7.9 s and shows the slow message
        // by 8.1 s.
        idle(launchedAt + 7_900 - SystemClock.uptimeMillis());
        assertEquals(activity.getString(R.string.startup_loading), status.getText().toString());
        idle(200);
        assertEquals(activity.getString(R.string.startup_slow), status.getText().toString());
        // The overlay persists to 34.9 s and is replaced by the failure overlay by 35.1 s.
        idle(launchedAt + 34_900 - SystemClock.uptimeMillis());
        assertNotNull(startupOverlay());
        assertNull(failure());
        idle(200);
        assertNull(startupOverlay());
        assertFailureShows(activity.getString(R.string.startup_failed));
    }

    @Test
    public void failureShowsOnceAndRetryReloadsHome() {
        // A deeper page is loading when the error arrives, so the retry below shows that it
        // reloads HOME instead.
        web.loadUrl(HOME + "/series");
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        // A repeated main-frame error and a subresource error must not add a second overlay, which
        // failure() would catch.
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        client().onReceivedError(web, request(HOME + "/logo.png", false, false), OFFLINE);
        assertFailureShows(activity.getString(R.string.startup_failed));
        assertNull(startupOverlay());

        // Retry removes the failure overlay, brings back the startup overlay and loads HOME.
        failure().getChildAt(2).performClick();
        assertNull(failure());
        assertNotNull(startupOverlay());
        assertEquals(HOME, page.getLastLoadedUrl());

        // An HTTP error status on the main frame fails startup the same way a network error does.
        client().onReceivedHttpError(web, request(HOME, true, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertFailureShows(activity.getString(R.string.startup_failed));
    }

    /** Test-side stand-in for the system splash screen: Robolectric's drops the exit listener, this one keeps it. */
    @Implements(Activity.class)
    public static class SplashShadowActivity extends ShadowActivity {
        /**
         * The field is static so that the test can reach the listener the activity registered
         * during setup.
         */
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
        // A splash view attached to the decor view must be detached as soon as the exit listener
        // runs.
        SplashScreenView splash = new SplashScreenView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash);
        splash.attachHostWindow(activity.getWindow());
        SplashShadowActivity.exit.onSplashScreenExit(splash);
        assertNull(splash.getParent());
    }

    /** The numbers of the scenes that one draw of the backdrop shows, in drawing order. */
    private static String scenes(View cinema) {
        // The shadow canvas records draw calls as text, and the scene names in that record give
        // the drawing order, so "31" means scene 3 and then scene 1 over it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        cinema.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (Matcher m = SCENE.matcher(shadowOf(canvas).getDescription()); m.find(); ) drawn.append(m.group(1));
        return drawn.toString();
    }

    @Test
    public void backdropCrossFadesScenesAndKeepsTimeWhilePaused() throws InterruptedException {
        View cinema = root.findViewWithTag("startup_cinema");
        // Polls with real sleeps and zero-length idles, up to 500 times, until the backdrop draws
        // any scene.
        for (int wait = 0; wait < 500 && scenes(cinema).isEmpty(); wait++) {
            Thread.sleep(10);
            idle(0);
        }
        // Steps 100 ms at a time, for at most 16 s, until scene 3 is the first one drawn.
        for (int step = 0; step < 160 && !scenes(cinema).startsWith("3"); step++) idle(100);
        assertEquals("3", scenes(cinema));
        // Five paused seconds must not count: after resume, the backdrop still shows scene 3
        // alone.
        controller.pause();
        idle(5_000);
        controller.resume();
        assertEquals("3", scenes(cinema));
        // 4.1 s more passes the 4 s point where blending starts, so scene 1 fades in over scene 3;
        // 1.1 s later the 5.2 s scene has ended.
        idle(4_100);
        assertEquals("31", scenes(cinema));
        idle(1_100);
        assertEquals("1", scenes(cinema));
        // A failure stops the backdrop from drawing scenes.
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        assertEquals("", scenes(cinema));
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Whether an exit dialog opened since the last call. */
    private static boolean exitAsked() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset makes the next call see only dialogs opened after this one.
        ShadowAlertDialog.reset();
        return dialog != null && dialog.isShowing();
    }

    /** The script that the event makes the activity evaluate, or "none"; asserts that the key is consumed. */
    private String scriptFor(KeyEvent event) {
        // Seeds the last script with "none", so an unchanged value shows that the key produced no
        // script.
        web.evaluateJavascript("none", null);
        assertTrue(activity.dispatchKeyEvent(event));
        return page.getLastEvaluatedJavascript();
    }

    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }

    @Test
    public void navigationKeepsTvPagesRewritesSiteLinksAndHandsOffTappedLinks() {
        WebViewClient client = client();
        // HOME and the paths below it stay in the WebView; HOME + "guide" lacks the slash and is
        // overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME, true, false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "/x", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(HOME + "guide", true, false)));
        // A site link is overridden and loaded again on the app host with its path and query.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://site.example/tv/x?a=1", true, false)));
        assertEquals(HOME + "/x?a=1", page.getLastLoadedUrl());

        // A tapped https link to another host goes to an ACTION_VIEW intent; without a gesture, or
        // over http, it is overridden and nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/a", true, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://news.example/a"), view.getData());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/a", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://news.example/a", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Subframe loads are left to the WebView, and none of these requests changed the page or
        // showed a failure.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false, false)));
        assertEquals(HOME + "/x?a=1", page.getLastLoadedUrl());
        assertNull(failure());

        // With activity checking on, starting an intent that no app resolves throws, and the
        // activity shows that as a failure message.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/a", true, true)));
        assertFailureShows("No browser is installed to open this link.");
    }

    @Test
    public void backAsksToExitWhileStartupOrFailureShows() {
        // While the startup or failure overlay shows, back opens the exit dialog instead of
        // reaching the page, and media keys are consumed without a script.
        back();
        assertTrue(exitAsked());
        client().onReceivedError(web, request(HOME, true, false), OFFLINE);
        back();
        assertTrue(exitAsked());
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0)));
    }

    @Test
    public void backLeavesFullscreenThenOffersThePageItsEvent() {
        reveal();
        // The first back only closes fullscreen: the WebView is visible again and no script has
        // run.
        page.getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        web.evaluateJavascript("none", null);
        back();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("none", page.getLastEvaluatedJavascript());

        back();
        // The next back is offered to the page as a 'drarero:tv-back' event, and a further back
        // while that answer is pending adds no new evaluation.
        assertTrue(page.getLastEvaluatedJavascript().contains("'drarero:tv-back'"));
        ValueCallback<String> pending = page.getLastEvaluatedJavascriptCallback();
        back();
        assertSame(pending, page.getLastEvaluatedJavascriptCallback());
        // "true" means the page handled the event, so no exit dialog opens.
        pending.onReceiveValue("true");
        assertFalse(exitAsked());

        back();
        // "false" opens the exit dialog, and its positive button finishes the activity.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnRejectedPageGoesHome() {
        reveal();
        // On a page outside the accepted ones, back loads HOME and opens no dialog.
        web.loadUrl("https://news.example/a");
        back();
        assertEquals(HOME, page.getLastLoadedUrl());
        assertFalse(exitAsked());
    }

    @Test
    public void mediaKeysReachThePlayerOnAcceptedPages() {
        reveal();
        // Media keys become a synthetic keydown sent to the player element, or to the body when
        // there is none.
        String script = scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        assertTrue(script.contains("document.querySelector('[data-tv-player]')||document.body"));
        assertTrue(script.contains("new KeyboardEvent('keydown',{key:'MediaPlayPause'"));
        // A PLAY_PAUSE repeat of 1 is dropped while FAST_FORWARD at repeat 2 is still sent, and
        // key-ups send nothing.
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1)));
        assertTrue(scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 2)).contains("key:'MediaFastForward'"));
        assertTrue(scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND, 0)).contains("key:'MediaRewind'"));
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
        web.loadUrl("https://news.example/a");
        // Once a rejected page is loaded, media keys send no script.
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)));
    }

    @Test
    public void startupSwallowsKeysAndForwardsNone() {
        // During startup even D-pad centre is consumed without a script; once the page is
        // revealed, an unhandled letter key is not consumed.
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0)));
        assertEquals("none", scriptFor(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0)));
        reveal();
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
    }

    @Test
    public void fullscreenViewCoversHiddenWebViewUntilHidden() {
        WebChromeClient chrome = page.getWebChromeClient();
        View video = new View(activity);
        // The counters record how often each hide callback ran.
        int[] hidden = new int[2];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // The custom view is added to root, and the WebView is hidden under it.
        assertSame(root, video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        View second = new View(activity);
        // A second custom view shown while one is up is refused: its callback runs at once and it
        // is never attached.
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());
        // Hiding twice detaches the first view and calls its callback exactly once.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, hidden[0]);
    }

    @Test
    public void pagePermissionRequestsAreDenied() {
        boolean[] denied = {false};
        // Camera and microphone requests from the page are denied, and granting them would fail
        // the test.
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void pauseAndResumeReachPageAndWebView() {
        controller.pause();
        // Pausing stops every video and audio element by script and pauses the WebView.
        assertEquals("document.querySelectorAll('video,audio').forEach(m=>m.pause())", page.getLastEvaluatedJavascript());
        assertTrue(page.wasOnPauseCalled());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
    }

    /** Saves the activity's state, starts a new activity from it and returns the URL its WebView loaded. */
    private String restoredUrl() {
        Bundle saved = new Bundle();
        // The saved bundle seeds a second activity, and the URL its WebView first loads is what
        // this returns.
        controller.saveInstanceState(saved);
        return shadowOf(webOf(Robolectric.buildActivity(MainActivity.class).setup(saved).get())).getLastLoadedUrl();
    }

    @Test
    public void restoredStateKeepsAcceptedPageElseHome() {
        // A saved accepted page is restored, while a rejected one falls back to HOME.
        page.pushEntryToHistory(HOME + "/series/7");
        assertEquals(HOME + "/series/7", restoredUrl());
        page.pushEntryToHistory("https://news.example/a");
        assertEquals(HOME, restoredUrl());
    }

    @Test
    public void destroyDetachesAndDestroysWebView() {
        // Destroying the activity detaches the WebView from root and destroys it.
        controller.pause().stop().destroy();
        assertNull(web.getParent());
        assertTrue(page.wasDestroyCalled());
    }
}
