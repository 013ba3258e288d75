package com.quabevik.aqua.homepackxml;

/**
 * Widget element of a panel; its content is not mapped.
 */
@Tag(value = "widget", version = XHomepack.VERSION.VERSION_1)
public class XWidget extends XItem {

    /**
     * Accepted only inside a panel, as listed in XPanel's Children.
     */
    public XWidget() {
        super();
    }

}
