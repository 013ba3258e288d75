package com.quabevik.aqua.homepackxml;

/**
 * List of the applications the homepack refers to.
 */
@Tag(value = "applications", version = XHomepack.VERSION.VERSION_1)
@Children({
    // Only application elements are kept; any other child element is skipped.
    XApplication.class,
})
public class XApplications extends XItemContainer {

    public XApplications() {
        super();
    }

}
