package com.quabevik.aqua.homepackxml;

/**
 * Dock element of the workspace; its content is not mapped.
 */
@Tag(value = "dock", version = XHomepack.VERSION.VERSION_1)
public class XDock extends XItem {

    /**
     * XWorkspace keeps at most one dock; adding another replaces it.
     */
    public XDock() {
        super();
    }

}
