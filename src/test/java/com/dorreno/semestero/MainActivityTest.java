/*
 * Checks MainActivity as the launcher and the widgets start it: window and WebView styling, the
 * registered bridge, and the first write to the watch. It also covers the back button's exchange
 * with the web app, the delayed scripts that widget deep links run, and downloads. pressBack
 * answers the JavaScript callback by hand, and scriptAfter450ms advances the main looper in exact
 * steps, so the tests control the timing of both.
 */
package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStylesTheWebViewRegistersTheBridgeAndSyncsTheWatch() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();

        // The status bar and the WebView background must share the same dark color.
        assertEquals(Color.parseColor("#020617"), activity.getWindow().getStatusBarColor());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(Color.parseColor("#020617"), shadowOf(webView).getBackgroundColor());
        assertTrue(shadowOf(webView).getJavascriptInterface("SemesteroWidgetBridge") instanceof MainActivity.SemesteroWidgetBridge);
        assertNotNull(shadowOf(webView).getDownloadListener());
        // A data item must already exist at SYNC_PATH right after launch, before the web app has
        // called the bridge.
        assertNotNull(Wearable.getDataClient(activity).getItem(WearSyncManager.SYNC_PATH));
    }

    /** Presses back and answers the web app's handleMobileBackAction() check with the given result. */
    private static void pressBack(MainActivity activity, String webAppHandled) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Each press must first evaluate a script that calls handleMobileBackAction. The result
        // string passed next stands in for what that script returns.
        assertTrue(webView.getLastEvaluatedJavascript().contains("handleMobileBackAction"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(webAppHandled);
    }

    @Test
    public void backAsksTheWebAppFirstThenNeedsASecondPress() throws Exception {
        MainActivity activity = AppHost.launch().get();

        // When the web app reports that it handled back, no exit toast appears.
        pressBack(activity, "true");
        assertEquals(0, ShadowToast.shownToastCount());

        pressBack(activity, "false");
        // The first unhandled press shows the press-again toast.
        assertEquals("לחץ שוב ליציאה מהאפליקציה", ShadowToast.getTextOfLatestToast());
        AppHost.idle(100);
        // A second unhandled press 100 ms later neither leaves nor shows another toast, so the
        // count stays at 1.
        pressBack(activity, "false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, ShadowToast.shownToastCount());

        // After 400 more ms, 500 ms after the first unhandled press, another unhandled press moves
        // the task to the back.
        AppHost.idle(400);
        pressBack(activity, "false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Checks that nothing new is evaluated during the first 449 ms, then returns the script seen
     * at 450 ms, so each deep link must run exactly 450 ms after its intent.
     */
    private static String scriptAfter450ms(MainActivity activity) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String before = webView.getLastEvaluatedJavascript();
        AppHost.idle(449);
        assertEquals(before, webView.getLastEvaluatedJavascript());
        AppHost.idle(1);
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void widgetDeepLinksRunTheirScriptOnLaunchAndOnNewIntent() throws Exception {
        Intent addTask = new Intent(AppHost.context(), MainActivity.class).putExtra("widget_action", "add_task");
        ActivityController<MainActivity> controller = AppHost.launch(addTask);
        MainActivity activity = controller.get();
        assertTrue(scriptAfter450ms(activity).contains("openAddCustomTaskModal('', 'course')"));
        // Going through stop and resume again, then waiting 1000 ms, must not replay the launch
        // intent's add-task script.
        controller.pause().stop().restart().resume();
        AppHost.idle(1000);
        assertFalse(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("openAddCustomTaskModal"));

        // Each newIntent carries one extra: filter, pomodoro_active or target_tab. Each extra maps
        // to its own script.
        controller.newIntent(new Intent().putExtra("filter", "miluim"));
        assertTrue(scriptAfter450ms(activity).contains("data-category=\"miluim\""));
        controller.newIntent(new Intent().putExtra("pomodoro_active", true));
        assertTrue(scriptAfter450ms(activity).contains("setActiveMainTab('runway')"));
        for (String tab : new String[] {"timetable", "tasks", "runway", "flowchart"}) {
            controller.newIntent(new Intent().putExtra("target_tab", tab));
            assertTrue(scriptAfter450ms(activity).contains("setActiveMainTab('" + tab + "')"));
        }

        // A tab outside the four accepted ones runs no script at all, even after 1000 ms.
        controller.newIntent(new Intent().putExtra("target_tab", "settings"));
        String before = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        AppHost.idle(1000);
        assertEquals(before, shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void downloadOpensInAnExternalViewer() throws Exception {
        MainActivity activity = AppHost.launch().get();

        // The download listener gets a PDF link. It must hand the link to an outside viewer in a
        // new task.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener()
                .onDownloadStart("https://localhost/syllabus.pdf", "agent", "attachment", "application/pdf", 1024);

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://localhost/syllabus.pdf"), viewer.getData());
        assertNotEquals(0, viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
