/*
 * Launches the app's launcher activity, then finds every receiver in this package that answers
 * APPWIDGET_UPDATE, places one widget of each and prints the visible text of each widget's view
 * tree. AppHost does the launching, placing and view lookup. collectText walks each tree
 * depth-first, so the printed text follows layout order.
 */
package com.dorreno.semestero;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android does, places one of each of the manifest's widgets
 * and prints what each shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        System.out.println(activity.getLocalClassName() + " started; the web app loads "
                + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        Context context = AppHost.context();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        // Each matching receiver's class is loaded by name and checked with asSubclass, which
        // throws ClassCastException if the receiver is not an AppWidgetProvider.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(update, 0)) {
            Class<? extends AppWidgetProvider> provider = Class.forName(receiver.activityInfo.name).asSubclass(AppWidgetProvider.class);
            StringBuilder shown = new StringBuilder();
            collectText(AppHost.widget(AppHost.place(provider)), shown);
            System.out.println(provider.getSimpleName() + ":" + shown);
        }
    }

    private static void collectText(View view, StringBuilder shown) {
        // A view that is not VISIBLE drops its whole subtree. A TextView adds its text in
        // brackets, so a timer reading 25:00 adds " [25:00]".
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
