package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStylesTheWebViewAndRegistersTheBridge() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals(Color.parseColor("#020617"), activity.getWindow().getStatusBarColor());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(Color.parseColor("#020617"), shadowOf(webView).getBackgroundColor());
        assertTrue(shadowOf(webView).getJavascriptInterface("SemesteroWidgetBridge") instanceof MainActivity.SemesteroWidgetBridge);
    }
}
