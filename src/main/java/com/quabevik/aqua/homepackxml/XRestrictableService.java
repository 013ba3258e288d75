package com.quabevik.aqua.homepackxml;

/**
 * A service of the restrictable part: a URI scheme and its URL.
 */
@Tag(value = "service", version = XHomepack.VERSION.VERSION_1)
public class XRestrictableService extends XItem {

    @Tag(value = "scheme", version = XHomepack.VERSION.VERSION_1)
    private String scheme;

    /**
     * Kept as a string; its form is not checked here.
     */
    @Tag(value = "url", version = XHomepack.VERSION.VERSION_1)
    private String url;

    public XRestrictableService() {
        super();
    }

    public String getScheme() {
        return scheme;
    }

    public String getUrl() {
        return url;
    }

}
