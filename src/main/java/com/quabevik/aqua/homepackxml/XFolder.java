package com.quabevik.aqua.homepackxml;

/**
 * Folder element of a panel; its content is not mapped.
 */
@Tag(value = "folder", version = XHomepack.VERSION.VERSION_1)
public class XFolder extends XItem {

    /**
     * Accepted only inside a panel, as listed in XPanel's Children.
     */
    public XFolder() {
        super();
    }

}
