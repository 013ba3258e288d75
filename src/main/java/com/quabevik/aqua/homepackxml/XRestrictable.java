package com.quabevik.aqua.homepackxml;

/**
 * Restrictable part: its services and items, each held at most once.
 */
@Tag(value = "restrictable", version = XHomepack.VERSION.VERSION_1)
@Children({
    XRestrictableServices.class,
    XRestrictableItems.class,
})
public class XRestrictable extends XItemContainer {

    private XRestrictableServices services;
    private XRestrictableItems items;

    public XRestrictable() {
        super();
    }

    // Adding a child of a known type first removes the one held before, as in XHomepack.
    @Override
    public void addChild(XItem child) {
        if (child instanceof XRestrictableServices) {
            // Remove before assigning: removeChild nulls the field when it matches, which would
            // undo the assignment. On the first add this removes null, which does nothing.
            removeChild(services);
            services = (XRestrictableServices) child;
        } else if (child instanceof XRestrictableItems) {
            removeChild(items);
            items = (XRestrictableItems) child;
        }

        // Children of other types are still added, untracked.
        super.addChild(child);
    }

    @Override
    public void removeChild(XItem child) {
        // Matched by identity, unlike the list removal in super.
        if (child == services) {
            services = null;
        } else if (child == items) {
            items = null;
        }

        super.removeChild(child);
    }

    public XRestrictableServices getServices() {
        return services;
    }

    public XRestrictableItems getItems() {
        return items;
    }

}
