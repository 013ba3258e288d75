package com.quabevik.aqua.homepackxml;

/**
 * List of the items of the restrictable part.
 */
@Tag(value = "items", version = XHomepack.VERSION.VERSION_1)
@Children({
    // Only item elements are kept; any other child element is skipped.
    XRestrictableItem.class,
})
public class XRestrictableItems extends XItemContainer {

    public XRestrictableItems() {
        super();
    }

}
