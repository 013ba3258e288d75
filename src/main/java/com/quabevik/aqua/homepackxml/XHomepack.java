/*
 * Models the root element of a homepack XML document: three text fields plus at most one child of
 * each of four types, which are held both in typed fields and in the inherited child list. Parsing
 * goes from a string through an XmlPullParser into the reflective unmarshal of the base classes,
 * with checks that the root element comes first and nothing follows it. Writing goes through
 * marshal, which emits an XML 1.1 declaration and stamps the target version into the version field
 * while the tree is written. validate checks required content after parsing, and visit walks the
 * tree depth-first, calling one visitor method per node.
 */
package com.quabevik.aqua.homepackxml;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Tag value is the element name; its version is the lowest target version in which
 * XItem.marshal writes the element at all.
 */
@Tag(value = "homepack", version = XHomepack.VERSION.VERSION_1)
@Children({
    XWorkspace.class,
    XApplications.class,
    XRestrictable.class,
    XAnimated.class,
})
public class XHomepack extends XItemContainer {

    // Version numbers that callers pass as the marshal target; CURRENT_VERSION is used when no
    // target is given.
    public class VERSION {
        public static final int VERSION_1 = 1;
        public static final int VERSION_2 = 2;
        public static final int VERSION_3 = 3;
        public static final int VERSION_4 = 4;
        public static final int VERSION_5 = 5;
        public static final int VERSION_6 = 6;
        public static final int VERSION_7 = 7;
        public static final int VERSION_8 = 8;
        public static final int VERSION_10 = 10;
        public static final int VERSION_11 = 11;
        public static final int VERSION_12 = 12;
        public static final int VERSION_13 = 13;
        public static final int VERSION_14 = 14;
        public static final int CURRENT_VERSION = VERSION_14;
    }

    // Written as a <version> element; marshal(Writer) also reads it as the target version, so it
    // must hold an integer string there.
    @Tag(value = "version", version = XHomepack.VERSION.VERSION_1)
    private String version;

    @Tag(value = "description", version = XHomepack.VERSION.VERSION_1)
    private String description;

    // Kept as text; validate only checks that it parses as an int.
    @Tag(value = "density-dpi", version = XHomepack.VERSION.VERSION_1)
    private String densityDpi;

    // Typed references to children that are also in the inherited child list; addChild and
    // removeChild keep the two in step.
    private XWorkspace workspace;
    private XApplications applications;
    private XRestrictable restrictable;
    private XAnimated animated;

    public XHomepack() {
        super();
    }

    // Parses the XML at once, so a malformed document fails the construction.
    public XHomepack(String xml) throws Exception {
        unmarshal(xml);
    }

    @Override
    public void addChild(XItem child) {
        // Removing the previous child of the same type first keeps at most one workspace,
        // applications, restrictable and animated in the list; a second workspace replaces the
        // first.
        if (child instanceof XWorkspace) {
            removeChild(workspace);
            workspace = (XWorkspace) child;
        } else if (child instanceof XApplications) {
            removeChild(applications);
            applications = (XApplications) child;
        } else if (child instanceof XRestrictable) {
            removeChild(restrictable);
            restrictable = (XRestrictable) child;
        } else if (child instanceof XAnimated) {
            removeChild(animated);
            animated = (XAnimated) child;
        }

        // Children of any other type are added to the list without a typed field.
        super.addChild(child);
    }

    @Override
    public void removeChild(XItem child) {
        // Compares by identity, so only the exact instance held in a field clears that field.
        if (child == workspace) {
            workspace = null;
        } else if (child == applications) {
            applications = null;
        } else if (child == restrictable) {
            restrictable = null;
        } else if (child == animated) {
            animated = null;
        }

        super.removeChild(child);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(String densityDpi) {
        this.densityDpi = densityDpi;
    }

    public XWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(XWorkspace workspace) {
        // Routed through addChild so that the field and the child list stay consistent; the same
        // holds for the other child setters.
        addChild(workspace);
    }

    public XApplications getApplications() {
        return applications;
    }

    public void setApplications(XApplications applications) {
        addChild(applications);
    }

    public XRestrictable getRestrictable() {
        return restrictable;
    }

    public void setRestrictable(XRestrictable restrictable) {
        addChild(restrictable);
    }

    public XAnimated getAnimated() {
        return animated;
    }

    public void setAnimated(XAnimated animated) {
        addChild(animated);
    }

    @Override
    public void marshal(Writer writer) throws Exception {
        // Uses the stored version as the target, e.g. version "12" writes only tags with version
        // 12 or lower; a null or non-numeric version throws NumberFormatException from
        // Integer.valueOf.
        marshal(writer, Integer.valueOf(version));
    }

    @Override
    public void marshal(Writer writer, int targetVersion) throws Exception {
        // Written before super.marshal so that the declaration precedes the root element; XML 1.1
        // matches the escapeXml11 escaping used for field values.
        writer.write("<?xml version=\"1.1\" encoding=\"UTF-8\"?>");

        String backupVersion = version;
        // Swapped in for the duration of the write so that the <version> element states the
        // version actually produced, then the stored value is put back.
        version = String.valueOf(targetVersion);
        super.marshal(writer, targetVersion);
        version = backupVersion;
    }

    public String marshalToString() throws Exception {
        // Targets CURRENT_VERSION (14) rather than the stored version field.
        return marshalToString(VERSION.CURRENT_VERSION);
    }

    public String marshalToString(int targetVersion) throws Exception {
        StringWriter writer = new StringWriter();
        marshal(writer, targetVersion);
        return writer.toString();
    }

    @Override
    public void unmarshal(XmlPullParser parser) throws Exception {
        // The first event after the start of input must be the root's start tag; otherwise parsing
        // stops with a bare RuntimeException.
        if (parser.next() != XmlPullParser.START_TAG) {
            throw new RuntimeException();
        }

        // The base parse consumes everything up to and including the root's end tag.
        super.unmarshal(parser);

        // Rejects anything after the root element other than the end of the document.
        if (parser.next() != XmlPullParser.END_DOCUMENT) {
            throw new RuntimeException();
        }
    }

    public void unmarshal(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        unmarshal(parser);
    }

    // The message names the element that is missing or malformed.
    public static class ValidationException extends Exception {
        private static final long serialVersionUID = 1L;
        public ValidationException(String msg) {
            super(msg);
        }
    }

    // Checks run in a fixed order and stop at the first problem; for example, a densityDpi of
    // "160" passes while "160dpi" gives "bad <density-dpi>".
    public void validate() throws ValidationException {
        if (version == null) {
            throw new ValidationException("missing <version>");
        }

        if (description == null) {
            throw new ValidationException("missing <description>");
        }

        if (densityDpi == null) {
            throw new ValidationException("missing <density-dpi>");
        } else {
            try {
                // The parsed value is discarded; the call only proves that the text is an integer.
                Integer.parseInt(densityDpi);
            } catch (NumberFormatException e) {
                throw new ValidationException("bad <density-dpi>");
            }
        }

        if (workspace == null) {
            throw new ValidationException("missing <workspace>");
        }

        if (workspace.getDesktop() == null) {
            throw new ValidationException("missing <desktop>");
        }

        if (workspace.getDock() == null) {
            throw new ValidationException("missing <dock>");
        }

        // The desktop must hold at least one panel.
        if (workspace.getDesktop().getChildCount() == 0) {
            throw new ValidationException("no <panel> in <desktop>");
        }

        for (XItem e : workspace.getDesktop()) {
            // Every desktop child is cast to XPanel; a child of another type throws
            // ClassCastException rather than ValidationException.
            XPanel panel = (XPanel) e;

            if (panel.getScreenshot() == null) {
                throw new ValidationException("no <screenshot> in <panel>");
            }

            if (panel.getGrid() == null) {
                throw new ValidationException("no <grid> in <panel>");
            }
        }

        // Applications, restrictable and animated are optional and checked only when present.
        if (applications != null) {
            for (XItem e : applications) {
                XApplication application = (XApplication) e;

                if (application.getPackageName() == null) {
                    throw new ValidationException("no <package-name> in <application>");
                }

                if (application.getIcon() == null) {
                    throw new ValidationException("no <icon> in <application>");
                }

                if (application.getLabel() == null) {
                    throw new ValidationException("no <label> in <application>");
                }
            }
        }

        if (restrictable != null) {
            XRestrictableServices services = restrictable.getServices();
            XRestrictableItems items = restrictable.getItems();

            // Services and items are each optional inside restrictable.
            if (services != null) {
                for (XItem e : services) {
                    XRestrictableService service = (XRestrictableService) e;

                    if (service.getScheme() == null) {
                        throw new ValidationException("no <scheme> in <service>");
                    }

                    if (service.getUrl() == null) {
                        throw new ValidationException("no <url> in <service>");
                    }
                }
            }

            if (items != null) {
                for (XItem e : items) {
                    XRestrictableItem item = (XRestrictableItem) e;

                    if (item.getUri() == null) {
                        throw new ValidationException("no <uri> in <item>");
                    }
                }
            }
        }

        if (animated != null) {
            for (XItem e : animated) {
                XAnimatedIcon animatedIcon = (XAnimatedIcon) e;

                // Each animated icon needs both a uri and a size.
                if (animatedIcon.getUri() == null) {
                    throw new ValidationException("no <uri> in <icon>");
                }

                if (animatedIcon.getSize() == null) {
                    throw new ValidationException("no <size> in <icon>");
                }
            }
        }
    }

    //
    // utility class for XHomepack visitors
    //

    public static class XHomepackVisitorAdapter implements XHomepackVisitor {
        /**
         * No-op implementations of every visitor method, so a subclass overrides only the node
         * types it cares about.
         */
        @Override public void visitHomepack(XHomepack x) {}
        @Override public void visitWorkspace(XWorkspace x) {}
        @Override public void visitDesktop(XDesktop x) {}
        @Override public void visitPanel(XPanel x) {}
        @Override public void visitFolder(XFolder x) {}
        @Override public void visitShortcut(XShortcut x) {}
        @Override public void visitBuiltInWidget(XBuiltInWidget x) {}
        @Override public void visitWidget(XWidget x) {}
        @Override public void visitDock(XDock x) {}
        @Override public void visitDisplayOptions(XDisplayOptions x) {}
        @Override public void visitApplications(XApplications x) {}
        @Override public void visitApplication(XApplication x) {}
        @Override public void visitRestrictable(XRestrictable x) {}
        @Override public void visitRestrictableServices(XRestrictableServices x) {}
        @Override public void visitRestrictableService(XRestrictableService x) {}
        @Override public void visitRestrictableItems(XRestrictableItems x) {}
        @Override public void visitRestrictableItem(XRestrictableItem x) {}
        @Override public void visitAnimated(XAnimated x) {}
        @Override public void visitAnimatedIcon(XAnimatedIcon x) {}
    }

    // One callback per node type; visit calls at most one of them for each node.
    public static interface XHomepackVisitor {
        public void visitHomepack(XHomepack x);
        public void visitWorkspace(XWorkspace x);
        public void visitDesktop(XDesktop x);
        public void visitPanel(XPanel x);
        public void visitFolder(XFolder x);
        public void visitShortcut(XShortcut x);
        public void visitBuiltInWidget(XBuiltInWidget x);
        public void visitWidget(XWidget x);
        public void visitDock(XDock x);
        public void visitDisplayOptions(XDisplayOptions x);
        public void visitApplications(XApplications x);
        public void visitApplication(XApplication x);
        public void visitRestrictable(XRestrictable x);
        public void visitRestrictableServices(XRestrictableServices x);
        public void visitRestrictableService(XRestrictableService x);
        public void visitRestrictableItems(XRestrictableItems x);
        public void visitRestrictableItem(XRestrictableItem x);
        public void visitAnimated(XAnimated x);
        public void visitAnimatedIcon(XAnimatedIcon x);
    }

    // Starts at this root, which is visited before any of its children.
    public void visit(XHomepackVisitor visitor) {
        visit(this, visitor);
    }

    private static void visit(XItem x, XHomepackVisitor visitor) {
        // The first matching instanceof wins, so if a listed type extends another listed type,
        // only the earlier branch is called; nodes of unlisted types get no call but are still
        // descended into.
        if (x instanceof XHomepack) visitor.visitHomepack((XHomepack) x);
        else if (x instanceof XWorkspace) visitor.visitWorkspace((XWorkspace) x);
        else if (x instanceof XDesktop) visitor.visitDesktop((XDesktop) x);
        else if (x instanceof XPanel) visitor.visitPanel((XPanel) x);
        else if (x instanceof XFolder) visitor.visitFolder((XFolder) x);
        else if (x instanceof XShortcut) visitor.visitShortcut((XShortcut) x);
        else if (x instanceof XBuiltInWidget) visitor.visitBuiltInWidget((XBuiltInWidget) x);
        else if (x instanceof XWidget) visitor.visitWidget((XWidget) x);
        else if (x instanceof XDock) visitor.visitDock((XDock) x);
        else if (x instanceof XDisplayOptions) visitor.visitDisplayOptions((XDisplayOptions) x);
        else if (x instanceof XApplications) visitor.visitApplications((XApplications) x);
        else if (x instanceof XApplication) visitor.visitApplication((XApplication) x);
        else if (x instanceof XRestrictable) visitor.visitRestrictable((XRestrictable) x);
        else if (x instanceof XRestrictableServices) visitor.visitRestrictableServices((XRestrictableServices) x);
        else if (x instanceof XRestrictableService) visitor.visitRestrictableService((XRestrictableService) x);
        else if (x instanceof XRestrictableItems) visitor.visitRestrictableItems((XRestrictableItems) x);
        else if (x instanceof XRestrictableItem) visitor.visitRestrictableItem((XRestrictableItem) x);
        else if (x instanceof XAnimated) visitor.visitAnimated((XAnimated) x);
        else if (x instanceof XAnimatedIcon) visitor.visitAnimatedIcon((XAnimatedIcon) x);

        // Children are visited after their parent, in list order, giving a pre-order depth-first
        // walk.
        if (x instanceof XItemContainer) {
            for (XItem child : (XItemContainer) x) {
                visit(child, visitor);
            }
        }
    }

}
