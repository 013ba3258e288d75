/*
 * Leaf item with two text fields that their Tag annotations tie to the uri and size elements; the
 * class has only getters, so nothing here sets either value.
 */
package com.quabevik.aqua.homepackxml;

/**
 * An animated icon by URI, with its size.
 */
@Tag(value = "icon", version = XHomepack.VERSION.VERSION_1)
public class XAnimatedIcon extends XItem {

    @Tag(value = "uri", version = XHomepack.VERSION.VERSION_1)
    private String uri;

    @Tag(value = "size", version = XHomepack.VERSION.VERSION_1)
    private String size;

    public XAnimatedIcon() {
        super();
    }

    public String getUri() {
        return uri;
    }

    public String getSize() {
        return size;
    }

}
