package com.quabevik.aqua.homepackxml;

/**
 * Built-in widget element of a panel; its content is not mapped.
 */
@Tag(value = "built-in-widget", version = XHomepack.VERSION.VERSION_1)
public class XBuiltInWidget extends XItem {

    /**
     * Not a container, so nested elements are not read into children.
     */
    public XBuiltInWidget() {
        super();
    }

}
