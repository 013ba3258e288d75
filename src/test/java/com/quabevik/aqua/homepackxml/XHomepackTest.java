package com.quabevik.aqua.homepackxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Each test wraps a body in <homepack> and checks parsing, validation, marshalling or visiting of
 * the XHomepack tree.
 */
public class XHomepackTest {

    /**
     * These are the three top-level fields that validate checks first. Every later case builds on
     * them.
     */
    private static final String HEAD =
            "<version>14</version><description>d</description><density-dpi>480</density-dpi>";
    private static final String PANEL = "<panel><screenshot>s.png</screenshot><grid>4x4</grid></panel>";
    /**
     * This is the smallest document validate accepts: the head, a desktop with one complete panel,
     * and a dock.
     */
    private static final String VALID = HEAD + "<workspace><desktop>" + PANEL + "</desktop><dock/></workspace>";

    private static XHomepack parse(String body) throws Exception {
        return new XHomepack("<homepack>" + body + "</homepack>");
    }

    /**
     * Returns null when validate passes, otherwise the message of the first failed check. Any
     * other exception propagates and fails the test.
     */
    private static String validation(String body) throws Exception {
        try {
            parse(body).validate();
            return null;
        } catch (XHomepack.ValidationException e) {
            return e.getMessage();
        }
    }

    @Test
    public void validateReportsFirstMissingField() throws Exception {
        String app = "<applications><application><package-name>p</package-name>";
        // Each input passes every earlier check and fails only the named one, so the order of the
        // rows follows validate's order. Applications are checked before animated, and services
        // before items. A suffixed value such as "480dpi" is rejected. The last row is fully
        // valid, down to the optional lists.
        String[][] cases = {
            {"<description>d</description>", "missing <version>"},
            {"<version>14</version><density-dpi>480</density-dpi>", "missing <description>"},
            {"<version>14</version><description>d</description><workspace/>", "missing <density-dpi>"},
            {"<version>14</version><description>d</description><density-dpi>480dpi</density-dpi>",
                "bad <density-dpi>"},
            {HEAD, "missing <workspace>"},
            {HEAD + "<workspace><dock/></workspace>", "missing <desktop>"},
            {HEAD + "<workspace><desktop>" + PANEL + "</desktop></workspace>", "missing <dock>"},
            {HEAD + "<workspace><desktop/><dock/></workspace>", "no <panel> in <desktop>"},
            {HEAD + "<workspace><desktop><panel><grid>4x4</grid></panel></desktop><dock/></workspace>",
                "no <screenshot> in <panel>"},
            {HEAD + "<workspace><desktop>" + PANEL + "<panel><screenshot>s</screenshot></panel>"
                + "</desktop><dock/></workspace>", "no <grid> in <panel>"},
            {VALID + "<applications><application/></applications><animated><icon/></animated>",
                "no <package-name> in <application>"},
            {VALID + app + "</application></applications>", "no <icon> in <application>"},
            {VALID + app + "<icon>i</icon></application></applications>", "no <label> in <application>"},
            {VALID + "<restrictable><services><service/></services><items><item/></items></restrictable>",
                "no <scheme> in <service>"},
            {VALID + "<restrictable><services><service><scheme>s</scheme></service></services></restrictable>",
                "no <url> in <service>"},
            {VALID + "<restrictable><items><item/></items></restrictable>", "no <uri> in <item>"},
            {VALID + "<animated><icon><size>32</size></icon></animated>", "no <uri> in <icon>"},
            {VALID + "<animated><icon><uri>u</uri></icon></animated>", "no <size> in <icon>"},
            {VALID + app + "<icon>i</icon><label>l</label></application></applications>"
                + "<animated><icon><uri>u</uri><size>32</size></icon></animated>", null},
        };
        for (String[] c : cases) {
            // The input is passed as the assertion message, so a failure shows which case broke.
            assertEquals(c[0], c[1], validation(c[0]));
        }
    }

    /**
     * The timeout turns a parse that never leaves an unmapped element into a failure rather than a
     * hang.
     */
    @Test(timeout = 10000)
    public void unmappedContentIsSkippedWithAllItHolds() throws Exception {
        // Here the head fields follow the workspace, so top-level order is free. Wallpaper and
        // shortcut are unmapped and are skipped together with their nested children.
        XHomepack homepack = parse("<version>14</version><workspace><desktop><panel><wallpaper><image>w.png"
                + "</image></wallpaper><screenshot>s.png</screenshot><grid>4x4</grid></panel>" + PANEL
                + "</desktop><dock><shortcut><title>Phone</title></shortcut></dock></workspace>"
                + "<description>d</description><density-dpi>480</density-dpi>");

        homepack.validate();
        assertEquals("480", homepack.getDensityDpi());
        XDesktop desktop = homepack.getWorkspace().getDesktop();
        // The skipped wallpaper adds no child, so the count is just the two panels.
        assertEquals(2, desktop.getChildCount());
        assertEquals("4x4", desktop.getChildAt(0).getGrid());

        // A document that ends inside an unmapped element ends the parse there.
        assertEquals("14", new XHomepack("<homepack><version>14</version><wallpaper><image>w").getVersion());
    }

    /**
     * A class tagged for version 1 with a field tagged for 14. Marshalling to an older version
     * keeps the element but drops the field.
     */
    @Tag(value = "panel", version = XHomepack.VERSION.VERSION_1)
    static class NewerFieldPanel extends XPanel {
        @Tag(value = "effect", version = XHomepack.VERSION.VERSION_14)
        String effect = "fade";
    }

    /**
     * A whole element tagged for version 14. Older output drops it entirely.
     */
    @Tag(value = "clock", version = XHomepack.VERSION.VERSION_14)
    static class NewerItem extends XItem {
    }

    @Test
    public void marshalLeavesOutNewerClassesAndFields() throws Exception {
        XHomepack homepack = parse(VALID);
        homepack.getWorkspace().getDesktop().addChild(new NewerFieldPanel());
        homepack.getWorkspace().getDesktop().addChild(new NewerItem());

        // Targeting version 13 writes <version>13</version>, but the in-memory version stays 14.
        String older = homepack.marshalToString(XHomepack.VERSION.VERSION_13);
        assertTrue(older, older.startsWith("<?xml version=\"1.1\" encoding=\"UTF-8\"?><homepack><version>13</version>"));
        assertTrue(older, older.contains("</panel><panel></panel></desktop>"));
        assertFalse(older, older.contains("effect") || older.contains("clock"));
        assertEquals("14", homepack.getVersion());

        String current = homepack.marshalToString();
        assertTrue(current, current.contains("<panel><effect>fade</effect></panel><clock></clock></desktop>"));
    }

    @Test
    public void optionalPartsSurviveMarshalAndUnmarshal() throws Exception {
        // The escaped ampersand, quotes and "<" must come back as literal characters after
        // parsing.
        String xml = "<homepack>" + VALID
                + "<applications><application><package-name>a.b</package-name><icon>app.png</icon>"
                + "<label>Tom &amp; \"Jerry\" &lt;3</label></application><application>"
                + "<package-name>c.d</package-name><icon>c.png</icon><label>C</label></application></applications>"
                + "<restrictable><services><service><scheme>buzz</scheme><url>http://x/?a=1&amp;b=2</url></service>"
                + "</services><items><item><uri>buzz://item/1</uri></item></items></restrictable>"
                + "<animated><icon><uri>anim://1</uri><size>64</size></icon></animated></homepack>";
        String marshalled = new XHomepack(xml).marshalToString();
        XHomepack homepack = new XHomepack(marshalled);

        homepack.validate();
        // Marshalling the reparsed tree again must give identical text, so the round trip is
        // stable.
        assertEquals(marshalled, homepack.marshalToString());
        XApplication app = (XApplication) homepack.getApplications().getChildAt(0);
        assertEquals("Tom & \"Jerry\" <3", app.getLabel());
        assertEquals("app.png", app.getIcon());
        assertEquals(2, homepack.getApplications().getChildCount());
        // A top-level list's parent is the homepack itself.
        assertEquals(homepack, homepack.getApplications().getParent());
        XRestrictable restrictable = homepack.getRestrictable();
        assertEquals("http://x/?a=1&b=2",
                ((XRestrictableService) restrictable.getServices().getChildAt(0)).getUrl());
        assertEquals("buzz://item/1", ((XRestrictableItem) restrictable.getItems().getChildAt(0)).getUri());
        XAnimatedIcon icon = (XAnimatedIcon) homepack.getAnimated().getChildAt(0);
        assertEquals("anim://1", icon.getUri());
        assertEquals("64", icon.getSize());
    }

    @Test
    public void visitWalksEveryElementInPreOrder() throws Exception {
        // Every element kind appears at least once, with empty bodies. visit needs no validation.
        XHomepack homepack = parse(HEAD + "<workspace><desktop><panel><shortcut/><folder/><widget/>"
                + "<built-in-widget/></panel><panel/></desktop><dock/><display-options/></workspace>"
                + "<applications><application/></applications><restrictable><services><service/></services>"
                + "<items><item/></items></restrictable><animated><icon/></animated>");
        final List<String> calls = new ArrayList<String>();
        // A dynamic proxy records each visit call by its name minus the "visit" prefix. A new
        // visitor method is therefore recorded without editing this test.
        homepack.visit((XHomepack.XHomepackVisitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XHomepack.XHomepackVisitor.class}, (proxy, method, args) -> {
                    calls.add(method.getName().substring("visit".length()));
                    return null;
                }));
        // Pre-order: a parent before its children, and siblings in document order.
        assertEquals("Homepack Workspace Desktop Panel Shortcut Folder Widget BuiltInWidget Panel Dock"
                + " DisplayOptions Applications Application Restrictable RestrictableServices"
                + " RestrictableService RestrictableItems RestrictableItem Animated AnimatedIcon",
                String.join(" ", calls));
    }
}
