// Stand-in for org.apache.commons.lang3.modified.StringEscapeUtils, a modified copy of commons-lang3's class that no registry serves; hands on to commons-lang3.
package org.apache.commons.lang3.modified;

/**
 * Escaping used by XItem.marshal for element text.
 */
public class StringEscapeUtils {

    /**
     * Escapes the text for an XML 1.1 document, as commons-lang3 does.
     */
    @SuppressWarnings("deprecation")
    public static String escapeXml11(String input) {
        return org.apache.commons.lang3.StringEscapeUtils.escapeXml11(input);
    }

}
