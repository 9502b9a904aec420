/*
 * Test-side stand-in for the WebView renderer: Robolectric never completes
 * WebView.postVisualStateCallback, so this shadow completes it on the main looper, as a renderer
 * does once the requested frame can be drawn.
 */
package ir.drarero.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RendererShadowWebView extends ShadowWebView {
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
