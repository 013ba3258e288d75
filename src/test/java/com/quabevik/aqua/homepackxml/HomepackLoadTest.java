/*
 * Parses a small homepack XML document through HomepackUtil and checks the tree it builds: the
 * version text, three desktop panels, the file name of each panel's screenshot URI, and the child
 * count of the panel holding a shortcut and a folder. Robolectric supplies the application Context
 * and android.net.Uri.
 */
package com.quabevik.aqua.homepackxml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;

import com.quabevik.homepackutil.android.HomepackUtil;

@RunWith(RobolectricTestRunner.class)
public class HomepackLoadTest {

    @Test
    public void homepackXmlParsesIntoDesktopPanels() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<homepack>\n  <version>14</version>\n  <description>Theme</description>\n"
                + "  <density-dpi>480</density-dpi>\n  <workspace>\n    <desktop>\n"
                + "      <panel><screenshot>file:///homepack/panel_0.png</screenshot><grid>4x5</grid></panel>\n"
                + "      <panel><screenshot>file:///homepack/panel_1.png</screenshot><grid>4x5</grid>"
                + "<shortcut/><folder/></panel>\n"
                + "      <panel><screenshot>file:///homepack/panel_2.png</screenshot><grid>4x5</grid></panel>\n"
                + "    </desktop>\n    <dock/>\n  </workspace>\n</homepack>\n";

        XHomepack homepack = new HomepackUtil(RuntimeEnvironment.getApplication())
                .getXHomepack(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        // validate must accept this document without throwing before any of the reads below.
        homepack.validate();
        assertEquals("14", homepack.getVersion());
        XDesktop desktop = homepack.getWorkspace().getDesktop();
        assertEquals(3, desktop.getChildCount());
        for (int i = 0; i < 3; i++) {
            // the preview loads the last path segment of each screenshot from the asset folder
            assertEquals("panel_" + i + ".png",
                    Uri.parse(desktop.getChildAt(i).getScreenshot()).getLastPathSegment());
        }
        // Panel 1 holds a shortcut and a folder besides its screenshot and grid, and the expected
        // count of 2 matches those two items.
        assertEquals(2, desktop.getChildAt(1).getChildCount());
    }
}
