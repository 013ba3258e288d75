/*
 * Base of the XML model. marshal writes an element named by the class's Tag, then each
 * Tag-annotated non-null field as a text element, then whatever marshalChildren adds; that hook is
 * a no-op here. unmarshal reads elements back by matching their names to Tag fields and converting
 * the text by field type, and hands any other element to unmarshalChild, which here skips it. Both
 * directions find fields reflectively over the class and its Tag-annotated superclasses, and the
 * version in a Tag acts as the lowest target version that includes it.
 */
package com.quabevik.aqua.homepackxml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.modified.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;

public abstract class XItem {

    private XItem parent;

    public void marshal(OutputStream os) throws Exception {
        // The writer is flushed by marshal but not closed, so the caller's stream stays open.
        Writer writer = new OutputStreamWriter(os, "UTF-8");
        marshal(writer);
    }

    public void marshal(Writer writer) throws Exception {
        marshal(writer, XHomepack.VERSION.CURRENT_VERSION);
    }

    public void marshal(Writer writer, int targetVersion) throws Exception {
        Class<? extends XItem> clazz = getClass();

        Tag meta = clazz.getAnnotation(Tag.class);
        // A class with no Tag, or with a Tag newer than the target (e.g. version 10 against target
        // 8), writes nothing, children included.
        if (meta == null || meta.version() > targetVersion) {
            writer.flush();
            return;
        }

        writer.write("<" + meta.value() + ">");

        // marshal itself
        for (Field field : getAllFields(clazz)) {
            Tag tag = field.getAnnotation(Tag.class);
            // Fields with no Tag or a newer version are skipped, and null values are left out
            // entirely rather than written empty.
            if (tag == null || tag.version() > targetVersion) continue;

            field.setAccessible(true);
            try {
                Object value = field.get(this);
                if (value != null) {
                    writer.write("<" + tag.value() + ">");
                    writer.write(StringEscapeUtils.escapeXml11(value.toString()));
                    writer.write("</" + tag.value() + ">");
                }
            } catch (Exception e) {
                throw e;
            }
        }

        // marshal children
        marshalChildren(writer, targetVersion);

        writer.write("</" + meta.value() + ">");

        writer.flush();
    }

    private List<Field> getAllFields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();

        // Climbs superclasses only while they carry a Tag, so fields of untagged ancestors such as
        // parent here are never collected; subclass fields come before superclass fields.
        while (clazz.getAnnotation(Tag.class) != null) {
            list.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }

        return list;
    }

    public void unmarshal(XmlPullParser parser) throws Exception {
        Class<? extends XItem> clazz = getClass();
        Tag meta = clazz.getAnnotation(Tag.class);
        if (meta == null) {
            // Only Tag-annotated classes can be parsed.
            throw new AssertionError();
        }

        int type;
        parsing:
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.TEXT) {
                // NOTE: ignore
            } else if (type == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                for (Field field : getAllFields(clazz)) {
                    Tag tag = field.getAnnotation(Tag.class);
                    if (tag != null && tagName.equals(tag.value())) {
                        field.setAccessible(true);
                        // nextText reads the element's text and leaves the parser on its end tag;
                        // per XmlPull it throws if the element contains child elements.
                        String value = parser.nextText();
                        setFieldValueAsString(this, field, value);
                        continue parsing;
                    }
                }

                // Tags that match no field go to the child hook, which subclasses can override to
                // build child items.
                unmarshalChild(parser);
            } else {
                // Any other event, such as END_DOCUMENT, ends the loop.
                break;
            }
        }
    }

    /**
     * it sets field with its string representation by type info from field which it would be set.
     */
    private void setFieldValueAsString(Object instance, Field field, String value) throws Exception {
        // For example, "42" for an int field becomes Integer 42, and "yes" for a boolean becomes
        // false because parseBoolean accepts only "true" in any case; unparsable numbers throw
        // NumberFormatException.
        Object fieldValue = value;
        Class<?> clz = field.getType();

        // check supported types
        if (clz == String.class) {
            fieldValue = value;
        } else if (clz == Integer.class || clz == int.class) {
            fieldValue = Integer.parseInt(value);
        } else if (clz == Long.class || clz == long.class) {
            fieldValue = Long.parseLong(value);
        } else if (clz == Short.class || clz == short.class) {
            fieldValue = Short.parseShort(value);
        } else if (clz == Boolean.class || clz == boolean.class) {
            fieldValue = Boolean.parseBoolean(value);
        } else if (clz == Float.class || clz == float.class) {
            fieldValue = Float.parseFloat(value);
        } else if (clz == Double.class || clz == double.class) {
            fieldValue = Double.parseDouble(value);
        } else {
            throw new IllegalStateException(clz + " type field not supported!"); 
        }
        field.set(instance, fieldValue);
    }

    /**
     * Hook for containers to write their child elements; the default writes none.
     */
    protected void marshalChildren(Writer writer, int targetVersion) throws Exception {}

    /**
     * Skips the element at the parser's start tag, with all it holds, up to its end tag or the
     * end of the document.
     */
    protected void unmarshalChild(XmlPullParser parser) throws Exception {
        // Depth starts at 1 because the parser already sits on the start tag; for <a><b/></a>, <b>
        // raises it to 2, </b> lowers it to 1 and </a> to 0.
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Not read or written by the parsing or writing code here.
     */
    public void setParent(XItem parent) {
        this.parent = parent;
    }

    public XItem getParent() {
        return this.parent;
    }

}
