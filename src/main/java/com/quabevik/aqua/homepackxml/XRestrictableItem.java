package com.quabevik.aqua.homepackxml;

/**
 * An item of the restrictable part, by URI.
 */
@Tag(value = "item", version = XHomepack.VERSION.VERSION_1)
public class XRestrictableItem extends XItem {

    /**
     * Kept as a string; its form is not checked here.
     */
    @Tag(value = "uri", version = XHomepack.VERSION.VERSION_1)
    private String uri;

    public XRestrictableItem() {
        super();
    }

    public String getUri() {
        return uri;
    }

}
