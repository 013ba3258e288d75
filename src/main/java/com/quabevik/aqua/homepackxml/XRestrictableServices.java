package com.quabevik.aqua.homepackxml;

/**
 * List of the services of the restrictable part.
 */
@Tag(value = "services", version = XHomepack.VERSION.VERSION_1)
@Children({
    // Only service elements are kept; any other child element is skipped.
    XRestrictableService.class,
})
public class XRestrictableServices extends XItemContainer {

    public XRestrictableServices() {
        super();
    }

}
