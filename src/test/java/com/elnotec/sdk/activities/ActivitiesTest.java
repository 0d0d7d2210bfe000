/*
 * Robolectric tests for the SDK's web view and fullscreen activities, built through Robolectric's
 * activity controller and inspected through the view tree and shadows. The web view tests reach
 * the WebView and its bottom bar by child index under the content frame, so they depend on that
 * layout order. The fullscreen test advances time with Host.idle to check when the system bars are
 * hidden and shown.
 */
package com.elnotec.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elnotec.R;
import com.elnotec.sdk.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /**
     * Starts the web view activity as a message launch would, with the message_url carried inside
     * the message_data JSON extra.
     */
    private static ROXWebviewActivity webview() {
        Intent intent = new Intent(Host.app(), ROXWebviewActivity.class)
                .putExtra("message_data", "{\"message_url\":\"https://app.vendor.example/offers\"}");
        return Robolectric.buildActivity(ROXWebviewActivity.class, intent).setup().get();
    }

    @Test
    public void theWebViewLoadsTheMessageUrlWithTheRoxHeaderAndClosesOnItsButton() {
        ROXWebviewActivity activity = webview();
        // The root layout is the first child of the content frame; its child 0 is the WebView and
        // its child 1 is the button bar.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals("https://app.vendor.example/offers", shadowOf(web).getLastLoadedUrl());
        // The load must carry a ROX header whose value is true.
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("ROX"));
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // The settings item is reported as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));

        ViewGroup bar = (ViewGroup) root.getChildAt(1);
        // The bar's first child acts as the close button, and clicking it finishes the activity.
        bar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roxLinksCloseTheWebViewOrCollapseItsBar() {
        ROXWebviewActivity activity = webview();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        View bar = root.getChildAt(1);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        // The hide_close=true config starts a HeightCollapseAnimation on the bar but leaves the
        // activity open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rox://webviewconfig?hide_close=true"));
        assertTrue(bar.getAnimation() instanceof HeightCollapseAnimation);
        assertFalse(activity.isFinishing());
        // The action=close link finishes the activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rox://webview?action=close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenHidesAndShowsOnClickAndDelaysHidingWhileItsButtonIsTouched() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        View content = activity.findViewById(R.id.fullscreen_content);
        // About 100 ms after setup, the navigation bar is hidden.
        Host.idle(100);
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // the system reports the bars hidden
        content.dispatchSystemUiVisibilityChanged(content.getSystemUiVisibility());
        // Once the change is dispatched, the helper reports the bars as not visible.
        assertFalse(activity.helper.isVisible());

        // A click on the content brings the bars back.
        content.performClick();
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        content.dispatchSystemUiVisibilityChanged(content.getSystemUiVisibility());
        assertTrue(activity.helper.isVisible());

        // After 2 s, a touch-down on the dummy button postpones hiding: 2 s after the touch the
        // bars still show, and only after a further 1 s are they hidden.
        Host.idle(2000);
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.dummy_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idle(2000);
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Host.idle(1000);
        assertTrue((content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
