package com.quabevik.aqua.homepackxml;

/**
 * One desktop panel with its screenshot URI and grid, holding the items placed on it.
 */
@Tag(value = "panel", version = XHomepack.VERSION.VERSION_1)
@Children({
    // Any mix of these four keeps document order; other child elements are skipped.
    XFolder.class,
    XShortcut.class,
    XWidget.class,
    XBuiltInWidget.class,
})
public class XPanel extends XItemContainer {

    @Tag(value = "screenshot", version = XHomepack.VERSION.VERSION_1)
    private String screenshot;

    @Tag(value = "grid", version = XHomepack.VERSION.VERSION_1)
    private String grid;

    public XPanel() {
        super();
    }

    public String getScreenshot() {
        return screenshot;
    }

    public String getGrid() {
        return grid;
    }

}
