/*
 * Leaf item for one application, with package name, icon and label fields tied by their Tag
 * annotations to elements of the same names; it exposes getters only.
 */
package com.quabevik.aqua.homepackxml;

/**
 * An application by package name, with its icon and label.
 */
@Tag(value = "application", version = XHomepack.VERSION.VERSION_1)
public class XApplication extends XItem {

    /**
     * Tied to the package-name element, whose name differs from the field's.
     */
    @Tag(value = "package-name", version = XHomepack.VERSION.VERSION_1)
    private String packageName;

    @Tag(value = "icon", version = XHomepack.VERSION.VERSION_1)
    private String icon;

    @Tag(value = "label", version = XHomepack.VERSION.VERSION_1)
    private String label;

    public XApplication() {
        super();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

}
