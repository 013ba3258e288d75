package com.quabevik.aqua.homepackxml;

/**
 * Shortcut element of a panel; its content is not mapped.
 */
@Tag(value = "shortcut", version = XHomepack.VERSION.VERSION_1)
public class XShortcut extends XItem {

    /**
     * Accepted only inside a panel, as listed in XPanel's Children.
     */
    public XShortcut() {
        super();
    }

}
