/*
 * Home-screen widget provider that adds no behaviour of its own; onUpdate only delegates to
 * AppWidgetProvider.
 */
package com.quabevik.homepack.lib.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
