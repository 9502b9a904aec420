/*
 * Test-side stand-in for the WebView renderer: Robolectric never completes
 * WebView.postVisualStateCallback, so this shadow completes it on the main looper, as a renderer
 * does once the requested frame can be drawn. Like the real provider, it also sizes the view by its
 * layout and hands focus requests back to the view itself, so that the WebView can take focus.
 */
package ir.drarero.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {
    @RealObject private WebView view;

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(AsViewGroup.class, view).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(AsView.class, view).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(AsView.class, view).setFrame(left, top, right, bottom);
    }

    @ForType(ViewGroup.class)
    interface AsViewGroup {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }

    @ForType(View.class)
    interface AsView {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
