package com.xml.parser;

/**
 * Stand-in for the small XML/HTML parser library's callback interface (see XmlParser).
 */
public interface XmlHandler {

    /** A start tag (also for an empty element tag, before its attributes). */
    void onOpenTag(String tag);

    /** An end tag, or the end of an empty element tag. */
    void onCloseTag(String tag);

    /** One attribute of the start tag just reported. */
    void onStartElementAttrs(String tag, String attr, String value);

    /** Text content, trimmed, of the innermost open element ("" outside every element). */
    void onText(String tag, String text);

    /** One whitespace character around or between text and tags. */
    void appendChar(char c);
}
