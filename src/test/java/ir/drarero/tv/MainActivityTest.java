package ir.drarero.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import ir.drarero.shell.CinematicBackdrop;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererShadowWebView.class)
public class MainActivityTest {
    private static final String HOME = "https://portal.example/tv";
    private static final String[] TAGS = {"startup_cinema", "startup_brand", "startup_halo", "startup_mark", "startup_progress", "startup_status"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView web;
    private ShadowWebView page;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        page = shadowOf(web);
    }

    private View overlay() {
        return root.findViewWithTag("startup_cinema") == null ? null : root.getChildAt(1);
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
        assertSame(root, overlay().getParent());
    }
}
