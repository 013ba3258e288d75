/*
 * Finds the app's widget update receiver through the package manager, reads its provider XML for
 * the initial layout, and then creates a widget to check that its image gets a drawable.
 */
package com.quabevik.homepack.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.ImageView;

import com.quabevik.homepack.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    @Test
    public void widgetIsOfferedWithItsLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the intent to this package keeps receivers from other packages out of the
        // query.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        ActivityInfo receiver = app.getPackageManager()
                .queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(WidgetProvider.class.getName(), receiver.name);

        // The receiver's meta-data holds the resource id of the provider XML under the standard
        // provider key.
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // The empty loop moves the parser past the document start to the root element, whose
        // attributes are read next.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // The fallback 0 is returned when the attribute is missing, so the next assertion would
        // then fail.
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        assertEquals(R.layout.widget, layout);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow manager builds a widget of this provider from the layout and returns its id,
        // which is used to fetch the widget's root view.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, layout);
        assertNotNull(((ImageView) shadowOf(manager).getViewFor(id)).getDrawable());
    }
}
