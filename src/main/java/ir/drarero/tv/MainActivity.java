/*
 * Hosts one full-screen WebView for the TV portal page. A StartupScreen overlay stays in front
 * until an accepted page commits or finishes, and an error overlay with a retry button appears
 * when a main-frame load fails. Main-frame navigations are filtered through UrlPolicy: accepted
 * /tv paths load inside the app, user-tapped https links open in another app, and everything else
 * is dropped. Back presses and remote media keys are offered to the page as script events first.
 * The startup, errorView and customView fields together decide where focus goes and whether input,
 * back and key events are allowed through.
 */
package ir.drarero.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import ir.drarero.shell.StartupScreen;
import ir.drarero.shell.UrlPolicy;

public final class MainActivity extends Activity {
    /**
     * Used as the first page, as the fallback when a restored or current URL is rejected, and as
     * the retry target.
     */
    private static final String HOME = UrlPolicy.APP_ORIGIN + "/tv";

    private WebView web;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    private View errorView;
    /**
     * Set while a back event is being evaluated in the page, so repeated presses cannot stack
     * script calls or dialogs.
     */
    private boolean backPending;
    private StartupScreen startup;

    private static boolean trusted(Uri uri) {
        return UrlPolicy.trusted(uri.toString());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        StartupScreen.handoffSystemSplash(this);
        setTitle(R.string.app_name);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(9, 11, 16));
        setContentView(root);

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(9, 11, 16));
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(s.getUserAgentString() + " DrareRoTV/0.1");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri next = Uri.parse(UrlPolicy.appUrl(req.getUrl().toString()));
                if (!req.isForMainFrame()) return false;
                // Only the exact path /tv or paths under /tv/ stay inside the WebView; a path such
                // as /tvguide fails both checks.
                if (trusted(next) && ("/tv".equals(next.getPath()) || next.getPath().startsWith("/tv/"))) {
                    // When UrlPolicy.appUrl rewrote the address, the original navigation is
                    // cancelled and the rewritten URL is loaded instead.
                    if (!next.equals(req.getUrl())) { view.loadUrl(next.toString()); return true; }
                    return false;
                }
                // Off-site navigation is handed to another app only for user-initiated https
                // links; any other rejected navigation is silently cancelled by the return true
                // below.
                if (req.hasGesture() && "https".equalsIgnoreCase(next.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, next)); }
                    catch (ActivityNotFoundException error) { showError("No browser is installed to open this link."); }
                }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (startup != null) startup.pageStarted();
            }
            @Override public void onPageCommitVisible(WebView view, String url) {
                // Startup ends only for an accepted URL that is still the WebView's current URL,
                // so a superseded or redirected load cannot dismiss the overlay; whichever of
                // commit-visible or finished arrives first reports it.
                if (startup != null && trusted(Uri.parse(url)) && url.equals(view.getUrl())) startup.pageFinished();
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (startup != null && trusted(Uri.parse(url)) && url.equals(view.getUrl())) startup.pageFinished();
                // Focus is not taken while the error overlay or a blocking startup is showing, so
                // the retry button or overlay keeps it.
                if (errorView == null && (startup == null || !startup.blocksInput())) web.requestFocus();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                if (req.isForMainFrame()) showError(getString(R.string.startup_failed));
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
                // Any main-frame status of 400 or more, for example 404 or 503, shows the failure
                // overlay; subresource errors are ignored.
                if (req.isForMainFrame() && res.getStatusCode() >= 400) showError(getString(R.string.startup_failed));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                if (startup != null) startup.progress(progress);
            }
            // Every page permission request, such as camera or microphone, is refused.
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is held at a time; a second request is closed at once
                // through its own callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE); view.requestFocus();
            }
            @Override public void onHideCustomView() { hideFullscreen(); }
        });
        beginStartup();
        // Falls back to HOME when there is no saved state, restoreState returns null, or the
        // restored URL is rejected; a null URL is checked as an empty string.
        if (saved == null || web.restoreState(saved) == null || !trusted(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
            web.loadUrl(HOME);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later back gestures reach handleBack through this dispatcher;
            // onBackPressed covers older releases.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    private void beginStartup() {
        // The previous screen is cancelled first so its timers and failure callback cannot act
        // alongside the new one.
        if (startup != null) startup.cancel();
        startup = new StartupScreen(this, root, web, R.layout.startup_screen, R.string.startup_slow,
                () -> showError(getString(R.string.startup_failed)));
    }

    private void hideFullscreen() {
        // Calling this with nothing shown does nothing, so back handling and onHideCustomView can
        // both call it.
        if (customView == null) return;
        root.removeView(customView); customView = null;
        web.setVisibility(View.VISIBLE); web.requestFocus();
        // The callback is cleared after use so the page is told about the hide only once.
        if (customCallback != null) { customCallback.onCustomViewHidden(); customCallback = null; }
    }

    private void showError(String message) {
        // Only one error overlay can exist, and none is added while the activity is finishing.
        if (errorView != null || isFinishing()) return;
        // Cancelling startup keeps its slow-load timeout from reporting the failure again.
        if (startup != null) startup.cancel();
        web.stopLoading();
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER); layout.setPadding(64,48,64,48); layout.setBackgroundColor(Color.rgb(9,11,16));
        TextView title = new TextView(this); title.setText(R.string.app_name); title.setTextSize(30); title.setTextColor(Color.rgb(242,208,128)); layout.addView(title);
        TextView text = new TextView(this); text.setText(message); text.setTextColor(Color.WHITE); text.setTextSize(20); text.setPadding(0,24,0,24); layout.addView(text);
        Button retry = new Button(this); retry.setText(R.string.startup_retry); retry.setMinHeight(64); layout.addView(retry);
        // errorView is cleared before beginStartup so a failure in the new attempt can show a
        // fresh overlay.
        retry.setOnClickListener(v -> { root.removeView(layout); errorView = null; beginStartup(); web.loadUrl(HOME); });
        errorView = layout; root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); retry.requestFocus();
    }

    @Override public void onBackPressed() { handleBack(); }
    private void handleBack() {
        // Back is handled in priority order: leave fullscreen video, then confirm exit while
        // startup blocks input or an error shows, then offer it to the page.
        if (customView != null) { hideFullscreen(); return; }
        if (startup != null && startup.blocksInput()) { confirmExit(); return; }
        if (errorView != null) { confirmExit(); return; }
        if (backPending) return;
        // On a rejected URL, back returns to HOME instead of asking the page.
        if (!trusted(Uri.parse(web.getUrl() == null ? HOME : web.getUrl()))) { web.loadUrl(HOME); return; }
        backPending = true;
        // The page gets the back press first; the script yields "true" when the page cancelled the event.
        String js = "!window.dispatchEvent(new CustomEvent('drarero:tv-back',{cancelable:true}))";
        web.evaluateJavascript(js, value -> {
            backPending = false;
            if (isFinishing() || isDestroyed()) return;
            // Any result other than the string "true", including a null result, means the page did
            // not cancel the event, so exit is confirmed.
            if (!"true".equals(value)) confirmExit();
        });
    }
    private void confirmExit() {
        new AlertDialog.Builder(this).setTitle("\u0627\u0632 \u0633\u0631\u0648\u0646\u0645\u0627 \u062e\u0627\u0631\u062c \u0645\u06cc\u200c\u0634\u06cc\u061f")
            .setNegativeButton("\u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u062f\u0645", null)
            .setPositiveButton("\u062e\u0631\u0648\u062c", (d, w) -> finish()).show();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // While startup blocks input, every non-system key is consumed.
        if (startup != null && startup.blocksInput() && !e.isSystem()) return true;
        // Remote media keys are forwarded to the page's player as keyboard events.
        String key = null;
        if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) key = "MediaPlayPause";
        if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) key = "MediaPlay";
        if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) key = "MediaPause";
        if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) key = "MediaFastForward";
        if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) key = "MediaRewind";
        // Keys other than the five media keys go through normal dispatch.
        if (key == null || web == null) return super.dispatchKeyEvent(e);
        if (errorView != null || (startup != null && startup.blocksInput())) return true;
        // Only key-down events are forwarded; repeats are dropped except for fast-forward and
        // rewind, so holding fast-forward sends repeat counts 0, 1, 2 and so on, while a held
        // play/pause sends once.
        if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() == 0 || e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) && trusted(Uri.parse(web.getUrl() == null ? HOME : web.getUrl()))) {
            // The key name comes only from the fixed constants above; the event targets the first
            // element marked data-tv-player, or the body when none exists.
            String script = "(document.querySelector('[data-tv-player]')||document.body).dispatchEvent(new KeyboardEvent('keydown',{key:'" + key + "',bubbles:true,cancelable:true}))";
            web.evaluateJavascript(script, null);
        }
        // Media keys are consumed even when not forwarded, including key-up events and rejected
        // pages.
        return true;
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * Media elements are paused by script before web.onPause is called.
     */
    @Override protected void onPause() { if (startup != null) startup.pause(); if (web != null) { web.evaluateJavascript("document.querySelectorAll('video,audio').forEach(m=>m.pause())", null); web.onPause(); } super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (startup != null) startup.resume(); if (web != null) web.onResume(); }
    /**
     * The WebView is detached from its parent before destroy is called.
     */
    @Override protected void onDestroy() { if (startup != null) startup.cancel(); if (web != null) { ((ViewGroup)web.getParent()).removeView(web); web.destroy(); } super.onDestroy(); }
}
