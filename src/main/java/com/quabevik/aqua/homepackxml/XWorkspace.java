package com.quabevik.aqua.homepackxml;

/**
 * Workspace element; each child type below is held at most once.
 */
@Tag(value = "workspace", version = XHomepack.VERSION.VERSION_1)
@Children({
    XDesktop.class,
    XDock.class,
    XDisplayOptions.class,
})
public class XWorkspace extends XItemContainer {

    private XDesktop desktop;
    private XDock dock;
    private XDisplayOptions displayOptions;

    public XWorkspace() {
        super();
    }

    // Adding a child of a known type first removes the one held before, as in XHomepack.
    @Override
    public void addChild(XItem child) {
        if (child instanceof XDesktop) {
            // A second desktop element while parsing replaces the first, which is detached and
            // loses its parent.
            removeChild(desktop);
            desktop = (XDesktop) child;
        } else if (child instanceof XDock) {
            removeChild(dock);
            dock = (XDock) child;
        } else if (child instanceof XDisplayOptions) {
            removeChild(displayOptions);
            displayOptions = (XDisplayOptions) child;
        }

        // Other item types pass through with no one-per-type limit.
        super.addChild(child);
    }

    @Override
    public void removeChild(XItem child) {
        // An identity check; removeChild(null) only clears a field that is already null.
        if (child == desktop) {
            desktop = null;
        } else if (child == dock) {
            dock = null;
        } else if (child == displayOptions) {
            displayOptions = null;
        }

        super.removeChild(child);
    }

    public XDesktop getDesktop() {
        return desktop;
    }

    public XDock getDock() {
        return dock;
    }

}
