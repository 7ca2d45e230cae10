/*
 * Reads an init XML stream into a SourceInfo by pulling the UserID, SourceID and Version elements
 * in document order. Fields whose elements are absent keep SourceInfo's defaults, and malformed
 * XML ends parsing early, returning whatever was filled in so far.
 */
package com.elsavia.utils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.elsavia.moduel.init.SourceInfo;

public class InitXmlParser {
    public static final String KEY_VERSION = "Version";
    public static final String KEY_SOURCE_ID = "SourceID";
    public static final String KEY_USER_ID = "UserID";

    public InitXmlParser() {}

    public static SourceInfo parseInitInfo(InputStream in) throws IOException {
        SourceInfo sources = new SourceInfo();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(in, "UTF-8");

            // Parsing stops at Version: the break leaves the loop, so any UserID or SourceID that
            // appears after Version is ignored.
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if (name.equals(KEY_USER_ID)) {
                        String textValue = readElementText(xmlPullParser);
                        // Non-numeric text makes Integer.valueOf throw NumberFormatException,
                        // which is not an XmlPullParserException and so propagates to the caller.
                        sources.userId = Integer.valueOf(textValue);
                    } else if (name.equals(KEY_SOURCE_ID)) {
                        String textValue = readElementText(xmlPullParser);
                        sources.sourceId = Integer.valueOf(textValue);
                    } else if (name.equals(KEY_VERSION)) {
                        String textValue = readElementText(xmlPullParser);
                        sources.version = Float.valueOf(textValue);
                        break;
                    }
                }
            }
        } catch (XmlPullParserException ignore) {}
        return sources;
    }

    /**
     * Returns the text of the current start tag; nextText normally leaves the parser on the
     * matching end tag, and the extra nextTag runs only if it did not.
     */
    public static String readElementText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = parser.nextText();
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            parser.nextTag();
        }

        return result;
    }
}
