/*
 * Draws a full-screen animated backdrop: up to three startup scene drawables that cross-fade and
 * slowly pan, under a darkening gradient, a vignette and a moving warm light spot. The images are
 * decoded once, on a single daemon thread, when the view first attaches, and they are handed back
 * to the main thread through post. Animation time comes from StartupMotion, fed with milliseconds
 * that advance only between resumeMotion and pauseMotion. A self-reposting Runnable invalidates
 * the view about every 33 ms. After release, motion, loading and the images are gone for good.
 */
package ir.drarero.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CinematicBackdrop extends View {
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix imageMatrix = new Matrix();

    private final Matrix beamMatrix = new Matrix();

    /**
     * A single daemon thread runs the decode, so decodes never overlap and a pending decode does
     * not keep the process alive.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drarero-startup-art");
        thread.setDaemon(true);
        return thread;
    });
    private Bitmap[] images;
    private Shader shade;
    private Shader vignette;

    private Shader beam;
    private long startedAt;
    private long elapsed;
    private boolean running;
    /**
     * Volatile because the loader thread reads it between decodes, while the main thread writes it
     * in release.
     */
    private volatile boolean released;
    /**
     * This is never reset, so images are decoded at most once per view, even if the view is
     * detached and attached again.
     */
    private boolean loading;

    /**
     * Redraws at roughly 30 fps for as long as motion runs. pauseMotion and release stop it both
     * through the flag check and through removeCallbacks.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running || released) {
                return;
            }
            invalidate();
            postDelayed(this, 33);
        }
    };

    public CinematicBackdrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loading || released) {
            return;
        }

        // Scene images are decoded off the main thread.
        loading = true;
        loader.execute(() -> {
            Bitmap[] decoded = new Bitmap[3];
            // released is checked before each decode, so release stops further work after at most
            // the current image.
            for (int index = 0; index < decoded.length && !released; index++) {
                int id = getResources().getIdentifier(
                        "startup_scene_0" + (index + 1),
                        "drawable",
                        getContext().getPackageName());
                // A missing drawable gives id 0. Its slot stays null, and drawScene skips null
                // images, so fewer scenes simply leave gaps in the cycle.
                if (id == 0) {
                    continue;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, which
                // these opaque scenes do not need.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                try {
                    decoded[index] = BitmapFactory.decodeResource(getResources(), id, options);
                } catch (RuntimeException | OutOfMemoryError ignored) {
                }
            }
            if (released) {
                return;
            }
            // images is assigned only on the main thread, where onDraw reads it, and not at all if
            // release ran in the meantime.
            post(() -> {
                if (!released) {
                    images = decoded;
                    invalidate();
                }

            });
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero-sized view would give a zero-height gradient. The shaders then keep their
        // previous values, or stay null before the first real size.
        if (width < 1 || height < 1) {
            return;
        }
        shade = new LinearGradient(0, 0, 0, height,
                new int[] {0x99070A10, 0x6E070A10, 0xC7070A10, 0xF2070A10},
                new float[] {0, .25f, .68f, 1},
                Shader.TileMode.CLAMP);
        vignette = new RadialGradient(width * .5f, height * .47f,
                Math.max(width, height) * .55f,
                new int[] {0xC2070A10, 0x68070A10, 0xD9070A10},
                new float[] {0, .65f, 1},
                Shader.TileMode.CLAMP);

        // The beam is built around the origin. onDraw moves it each frame through its local matrix
        // instead of rebuilding the shader.
        beam = new RadialGradient(0, 0, Math.max(width, height) * .65f,
                new int[] {0x24F2D080, 0x00000000},
                null,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF070A10);
        // Time shown is the paused total plus the current run. For example, after 3000 ms elapsed
        // plus 500 ms since resuming, now is 3500.
        long now = elapsed + (running ? SystemClock.uptimeMillis() - startedAt : 0);
        float drift = StartupMotion.drift(now);
        if (images != null) {
            // With 3 images, the scene index at 11000 ms is 11000 / 5200 = 2. The next scene wraps
            // back to index 0.
            int index = StartupMotion.scene(now, images.length);

            drawScene(canvas, images[index], 255, drift);

            float visibility = StartupMotion.blend(now);
            // The next scene is drawn on top with an alpha that rises from 0 to 255 during the
            // last 1200 ms of each scene.
            if (visibility > 0)
                drawScene(canvas, images[(index + 1) % images.length], Math.round(visibility * 255), drift);
        }
        shadePaint.setShader(shade);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        shadePaint.setShader(vignette);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        if (beam != null) {
            // drift runs from 0 to 1, so the beam centre moves between 15% and 55% of the width,
            // at 15% of the height.
            beamMatrix.setTranslate(getWidth() * (.15f + drift * .4f), getHeight() * .15f);
            beam.setLocalMatrix(beamMatrix);
            beamPaint.setShader(beam);
            canvas.drawRect(0, 0, getWidth(), getHeight(), beamPaint);
        }
    }

    private void drawScene(Canvas canvas, Bitmap image, int alpha, float drift) {
        if (image == null) {
            return;
        }
        // This is a cover scale, so the larger ratio fills both axes, then it zooms a further 6%
        // to 9.5% with drift. For example, a 1000x500 image in a 1080x2400 view gives max(1.08,
        // 4.8) = 4.8, times 1.06 at drift 0.
        float scale = Math.max(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight())
                * (1.06f + drift * .035f);
        // The overflow is negative, so the horizontal crop anchor slides from 45% to 55% of it as
        // drift grows. The vertical crop stays centred.
        float x = (getWidth() - image.getWidth() * scale) * (.45f + drift * .1f);
        float y = (getHeight() - image.getHeight() * scale) * .5f;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(x, y);
        imagePaint.setAlpha(alpha);
        canvas.drawBitmap(image, imageMatrix, imagePaint);
    }

    public void resumeMotion() {
        if (released || running) {
            return;
        }
        // startedAt marks the start of this run. pauseMotion folds it into elapsed, so the
        // animation continues from where it stopped.
        running = true;
        startedAt = SystemClock.uptimeMillis();
        // Removing first prevents a second frame chain from running beside the one already posted.
        removeCallbacks(frame);
        post(frame);
    }

    public void pauseMotion() {
        if (running) {
            elapsed += SystemClock.uptimeMillis() - startedAt;
        }
        running = false;
        removeCallbacks(frame);
    }

    public void release() {
        pauseMotion();
        released = true;
        // shutdownNow interrupts the loader. The released flag makes any decode still running
        // discard its result.
        loader.shutdownNow();
        images = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only motion is paused here. The images stay, so a later attach and resumeMotion can show
        // them again.
        pauseMotion();
        super.onDetachedFromWindow();
    }
}
