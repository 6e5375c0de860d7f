package com.dorreno.semestero;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What Robolectric, as the Android host, lacks to start this app as a device does: a WebView
 * provider for Capacitor's Bridge. It starts the launcher activity and places widgets from the
 * manifest's entries.
 */
public final class AppHost {
    private AppHost() {}

    /** Robolectric has no WebView provider, from which the real controller comes. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context context = context();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity that the intent names, as a launcher or a widget tap does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch(Intent intent) throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The object that the web app calls as window.SemesteroWidgetBridge. */
    public static MainActivity.SemesteroWidgetBridge bridge(MainActivity activity) {
        return (MainActivity.SemesteroWidgetBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("SemesteroWidgetBridge");
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
    }

    /** Lets the main thread run what is due in the next milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Places one widget of the provider with the initial layout of its manifest entry. */
    public static int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context context = context();
        int info = context.getPackageManager()
                .getReceiverInfo(new ComponentName(context, provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = context.getResources().getXml(info);
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        return shadowOf(AppWidgetManager.getInstance(context)).createWidgets(provider, layout, 1)[0];
    }

    /** The view that the launcher shows for a placed widget. */
    public static View widget(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(appWidgetId);
    }

    /** Taps a view of a placed widget, as the launcher sends its PendingIntent. */
    public static void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        idle(0);
    }

    /** Taps a view of a placed widget and returns the activity intent that its PendingIntent started. */
    public static Intent open(View widget, int id) {
        tap(widget, id);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
