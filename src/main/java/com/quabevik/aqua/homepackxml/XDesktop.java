package com.quabevik.aqua.homepackxml;

/**
 * Desktop element: the panels of the home screen in order.
 */
@Tag(value = "desktop", version = XHomepack.VERSION.VERSION_1)
@Children({
    // Panels keep document order, so child index i is the i-th panel element.
    XPanel.class,
})
public class XDesktop extends XItemContainer {

    public XDesktop() {
        super();
    }

    // Only panels are accepted when unmarshalling, so children are read back as XPanel.
    @Override
    public XPanel getChildAt(int index) {
        return (XPanel) super.getChildAt(index);
    }

}
