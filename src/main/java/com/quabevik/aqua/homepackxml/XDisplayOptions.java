package com.quabevik.aqua.homepackxml;

/**
 * Display options element of the workspace; its content is not mapped.
 */
@Tag(value = "display-options", version = XHomepack.VERSION.VERSION_1)
public class XDisplayOptions extends XItem {

    /**
     * XWorkspace keeps at most one; adding another replaces it.
     */
    public XDisplayOptions() {
        super();
    }

}
