/*
 * Keeps an ordered list of child items together with each child's parent link: addChild sets the
 * parent and appends, and removeChild clears the parent only when the child was listed.
 * Marshalling writes the children in list order at the target version, and unmarshalling builds a
 * child for each element whose name matches a class in the subclass's Children annotation.
 */
package com.quabevik.aqua.homepackxml;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Item holding child items in document order; the child types come from the Children annotation
 * of the subclass.
 */
public abstract class XItemContainer extends XItem implements Iterable<XItem> {

    private final List<XItem> children = new ArrayList<XItem>();

    public void addChild(XItem child) {
        // A null child is ignored.
        if (child == null) {
            return;
        }

        // No duplicate check is made, so adding the same child twice lists it twice.
        child.setParent(this);
        children.add(child);
    }

    public void removeChild(XItem child) {
        // Null is ignored, so subclasses can remove a slot that holds nothing, as XWorkspace does
        // with a desktop not yet set.
        if (child == null) {
            return;
        }

        // The parent is cleared only when the child was actually in the list, so removing an item
        // held elsewhere leaves its parent untouched.
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public XItem getChildAt(int index) {
        return children.get(index);
    }

    @Override
    public Iterator<XItem> iterator() {
        return children.iterator();
    }

    @Override
    protected void marshalChildren(Writer writer, int targetVersion) throws Exception {
        for (XItem child : children) {
            child.marshal(writer, targetVersion);
        }
    }

    @Override
    protected void unmarshalChild(XmlPullParser parser) throws Exception {
        Children meta = getClass().getAnnotation(Children.class);
        if (meta != null) {
            final String tagName = parser.getName();
            // Classes are tried in annotation order and the first whose Tag value equals the
            // element name wins; for XPanel a shortcut element becomes an XShortcut.
            for (Class<? extends XItem> clazz : meta.value()) {
                Tag tag = clazz.getAnnotation(Tag.class);
                if (tag != null && tagName.equals(tag.value())) {
                    // Needs a no-argument constructor; the child reads its own element before it
                    // is added, so an addChild override sees it already filled.
                    XItem child = clazz.getDeclaredConstructor().newInstance();
                    child.unmarshal(parser);
                    addChild(child);
                    return;
                }
            }
        }

        // A tag that names no child class is ignored, as in XItem.
        super.unmarshalChild(parser);
    }

}
