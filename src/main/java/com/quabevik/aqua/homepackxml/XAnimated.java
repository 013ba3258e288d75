/*
 * Container whose Children annotation lets only icon elements become children, each built as an
 * XAnimatedIcon.
 */
package com.quabevik.aqua.homepackxml;

/**
 * List of the animated icons.
 */
@Tag(value = "animated", version = XHomepack.VERSION.VERSION_1)
@Children({
    XAnimatedIcon.class,
})
public class XAnimated extends XItemContainer {

    public XAnimated() {
        super();
    }

}
