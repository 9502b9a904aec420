/*
 * Covers a WebView with a branded startup overlay until the loaded page is actually usable, then
 * fades the overlay out. WebView client callbacks call pageStarted, progress and pageFinished, and
 * the activity lifecycle calls pause and resume. StartupState numbers each page load, so probes
 * and callbacks from an older load are ignored. After pageFinished, a script is polled until the
 * page shows real content. Then a WebView visual-state callback confirms that content can be drawn
 * before reveal runs. An 8 s slow message and a 35 s timeout run on the same main-thread handler,
 * and reveal and cancel clear that handler.
 */
package ir.drarero.shell;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.SplashScreenView;

public final class StartupScreen {
    private static final long SLOW_MS = 8_000;
    private static final long TIMEOUT_MS = 35_000;
    /**
     * Returns true when some main element that is not aria-busy has height, is not inside a hidden
     * ancestor, and contains a link, button or h1.
     */
    private static final String READY = "(function(){return Array.from(document.querySelectorAll('main:not([aria-busy=true])')).some(m=>m.getBoundingClientRect().height>0&&!m.closest('[hidden]')&&!!m.querySelector('a[href],button,h1'));})()";

    private final Activity activity;
    private final FrameLayout root;
    private final WebView web;
    private final View overlay;
    private final View brand;
    private final View mark;
    private final View halo;
    private final CinematicBackdrop cinema;
    private final ProgressBar meter;
    private final TextView status;
    private final ObjectAnimator breath;
    private final ValueAnimator entrance;
    private final Rect clip = new Rect();
    private final int slowMessage;
    private final Runnable onTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StartupState state = new StartupState();
    private final int previousAccessibility;
    private final int previousDescendantFocus;
    private boolean foreground = true;
    private boolean entered;
    /**
     * The generation whose probe chain is already running. It starts at -1, so the first
     * pageFinished always probes, even if pageStarted never came.
     */
    private long probingGeneration = -1;

    public StartupScreen(Activity activity, FrameLayout root, WebView web, int layout, int slow, Runnable timeout) {
        this.activity = activity;
        this.root = root;
        this.web = web;
        slowMessage = slow;
        onTimeout = timeout;

        LayoutInflater inflater = LayoutInflater.from(activity);
        overlay = inflater.inflate(layout, root, false);
        brand = overlay.findViewWithTag("startup_brand");
        mark = overlay.findViewWithTag("startup_mark");
        halo = overlay.findViewWithTag("startup_halo");
        cinema = overlay.findViewWithTag("startup_cinema");
        meter = overlay.findViewWithTag("startup_progress");
        status = overlay.findViewWithTag("startup_status");
        previousAccessibility = web.getImportantForAccessibility();
        previousDescendantFocus = web.getDescendantFocusability();
        // While covered, the WebView is hidden from accessibility services and cannot take focus.
        // removeOverlay restores both saved values.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        web.clearFocus();
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();

        breath = ObjectAnimator.ofFloat(halo, View.ALPHA, .45f, 1f);
        breath.setDuration(1_800);
        breath.setRepeatCount(ValueAnimator.INFINITE);
        breath.setRepeatMode(ValueAnimator.REVERSE);

        entrance = ValueAnimator.ofFloat(0, 1);
        entrance.setDuration(900);
        entrance.setInterpolator(new PathInterpolator(.16f, 1, .3f, 1));
        entrance.addUpdateListener(animation -> introFrame((float) animation.getAnimatedValue()));
        // With animations disabled, the mark and brand start in their final pose, since the
        // entrance never runs.
        introFrame(ValueAnimator.areAnimatorsEnabled() ? 0 : 1);

        resume();
        scheduleDeadline();
    }

    private void introFrame(float value) {
        mark.setScaleX(0.82f + 0.18f * value);
        mark.setScaleY(0.82f + 0.18f * value);
        mark.setAlpha(0.3f + 0.7f * value);
        // The clip uncovers the mark from the bottom up. At value 0.25 on a 200 px mark, the top
        // 150 px are hidden.
        clip.set(
            0,
            Math.round(mark.getHeight() * (1 - value)),
            mark.getWidth(),
            mark.getHeight()
        );

        // The clip is dropped at completion rather than kept at full size.
        mark.setClipBounds(value >= 1 ? null : clip);
        brand.setAlpha(0.6f + 0.4f * value);
        brand.setTranslationY(14 * (1 - value) * root.getResources().getDisplayMetrics().density);
    }

    public static void handoffSystemSplash(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, the system splash is removed at once when it would exit,
            // leaving this overlay as the visible startup screen.
            activity.getSplashScreen().setOnExitAnimationListener(SplashScreenView::remove);
        }
    }

    public boolean blocksInput() {
        // This stays true during the fade-out and until removeOverlay detaches the view.
        return overlay.getParent() != null;
    }

    public void pageStarted() {
        if (!state.awaitingPage()) {
            return;
        }
        state.started();
        meter.setProgress(0);
    }

    public void progress(int value) {
        if (!state.awaitingPage()) {
            return;
        }

        state.progress(value);
        // The second argument animates the bar only when system animations are on. The value comes
        // from state, so it never decreases.
        meter.setProgress(state.progress(), ValueAnimator.areAnimatorsEnabled());
    }

    public void pageFinished() {
        if (!state.awaitingPage()) {
            return;
        }

        long generation = state.generation();
        // Repeated pageFinished calls for one load would otherwise start parallel probe chains.
        if (probingGeneration == generation) {
            return;
        }
        probingGeneration = generation;
        state.finished();
        probe(generation);
    }

    private void scheduleDeadline() {
        // Both deadlines count from construction, not from each page start, and both act only if
        // no reveal or cancel has happened.
        handler.postDelayed(() -> {
            if (state.awaitingPage()) {
                status.setText(slowMessage);
            }
        }, SLOW_MS);
        handler.postDelayed(() -> {
            if (state.awaitingPage() && !activity.isFinishing() && !activity.isDestroyed()) {
                cancel();
                onTimeout.run();
            }
        }, TIMEOUT_MS);
    }

    private void probe(long generation) {
        // This is checked again in every callback, because a new page start, a cancel or the
        // activity finishing can happen between asynchronous steps.
        if (!state.canProbe(generation) || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        web.evaluateJavascript(READY, result -> {
            if (!state.canProbe(generation) || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (!"true".equals(result)) {
                // It polls every 120 ms until the script says ready. The chain ends once the
                // generation changes, the load is cancelled or revealed, or the activity finishes.
                handler.postDelayed(() -> probe(generation), 120);
                return;
            }

            // This makes sure only one visual-state callback is requested per generation, even if
            // the ready check succeeds more than once.
            if (!state.requestVisual(generation)) {
                return;
            }

            // The generation is passed as the request id and returned as frameGeneration, so
            // state.reveal rejects a callback from an older load.
            web.postVisualStateCallback(generation, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long frameGeneration) {
                    if (activity.isFinishing() || activity.isDestroyed() || !state.reveal(frameGeneration)) {
                        return;
                    }

                    reveal();
                }
            });
        });
    }

    private void reveal() {
        // This drops the pending slow and timeout messages and any queued probe retry.
        handler.removeCallbacksAndMessages(null);
        breath.cancel();
        entrance.cancel();
        cinema.pauseMotion();
        introFrame(1);
        meter.setProgress(100);
        if (!ValueAnimator.areAnimatorsEnabled()) {
            removeOverlay();
            return;
        }
        // The WebView starts slightly faded, lowered and shrunk, then settles while the overlay
        // fades above it.
        web.setAlpha(0);
        web.setTranslationY(6 * root.getResources().getDisplayMetrics().density);
        web.setScaleX(.992f);
        web.setScaleY(.992f);
        Configuration configuration = root.getResources().getConfiguration();
        boolean tv = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION;
        // TV and large screens with smallestScreenWidthDp of 600 or more get 220 ms. Phones get
        // 160 ms.
        long duration = tv || configuration.smallestScreenWidthDp >= 600 ? 220 : 160;
        PathInterpolator curve = new PathInterpolator(.2f, 0, 0, 1);
        web.animate()
            .alpha(1)
            .translationY(0)
            .scaleX(1)
            .scaleY(1)
            .setDuration(duration)
            .setInterpolator(curve)
            .start();
        brand.animate()
            .translationY(-10 * root.getResources().getDisplayMetrics().density)
            .scaleX(1.035f)
            .scaleY(1.035f)
            .setDuration(duration)
            .setInterpolator(curve)
            .start();
        overlay.animate()
            .alpha(0)
            .setDuration(duration)
            .setInterpolator(curve)
            .withEndAction(this::removeOverlay)
            .start();
    }

    private void removeOverlay() {
        // This runs at most once, because both the fade-out end action and cancel can reach it.
        if (overlay.getParent() != root) {
            return;
        }

        cinema.release();
        root.removeView(overlay);
        web.setImportantForAccessibility(previousAccessibility);
        web.setDescendantFocusability(previousDescendantFocus);
        web.requestFocus();
    }

    public void pause() {
        foreground = false;
        cinema.pauseMotion();
        if (breath.isStarted()) {
            breath.pause();
        }
        if (entrance.isStarted()) {
            entrance.pause();
        }
    }

    public void resume() {
        foreground = true;
        // After reveal this does nothing. While still waiting with animations off, it shows the
        // static final pose instead of starting motion.
        if (!state.awaitingPage() || !ValueAnimator.areAnimatorsEnabled()) {
            if (state.awaitingPage()) {
                breath.cancel();
                entrance.cancel();
                cinema.pauseMotion();
                introFrame(1);
            }
            return;
        }

        cinema.resumeMotion();
        if (breath.isPaused()) {
            breath.resume();
        } else if (!breath.isStarted()) {
            breath.start();
        }
        if (entrance.isPaused()) {
            entrance.resume();
        } else if (!entered) {
            // The entrance is deferred and the conditions are checked again when the Runnable
            // runs, since pause, reveal or cancel may come first. entered limits the entrance to
            // one run.
            mark.post(() -> {
                if (!entered && foreground && state.awaitingPage() && ValueAnimator.areAnimatorsEnabled()) {
                    entered = true;
                    entrance.start();
                }
            });
        }
    }

    public void cancel() {
        state.cancel();
        handler.removeCallbacksAndMessages(null);
        breath.cancel();
        entrance.cancel();
        cinema.release();
        // The removeOverlay end action is cleared before cancelling, because removeOverlay is
        // called directly at the end.
        overlay.animate().withEndAction(null).cancel();
        brand.animate().cancel();
        web.animate().cancel();
        // This resets any transform that a reveal animation left part-way, so the WebView is shown
        // fully.
        web.setAlpha(1);
        web.setTranslationY(0);
        web.setScaleX(1);
        web.setScaleY(1);
        removeOverlay();
    }
}
