package com.xml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Stand-in for the small XML/HTML parser library the program was built with: a forgiving
 * push parser over UTF-8 text. It reports start tags, attributes, trimmed text and end tags in
 * document order; whitespace around text goes char by char to appendChar. Several top-level
 * elements are allowed, unknown entities (e.g. &amp;nbsp;) are passed on as written, unquoted and
 * valueless attributes are accepted, end tags need not match, and comments, processing
 * instructions and DOCTYPE are skipped. CDATA content is reported as text.
 */
public final class XmlParser {

    private Reader reader;
    private char[] buffer;
    private int count;
    private int pos;
    private int pushedBack = -1;
    private Vector open = new Vector();

    /** Static, so callers may use it on an instance or on the class; each call parses afresh. */
    public static void parse(InputStream stream, XmlHandler handler, int bufSize) throws IOException {
        new XmlParser().run(stream, handler, bufSize);
    }

    private void run(InputStream stream, XmlHandler handler, int bufSize) throws IOException {
        reader = new InputStreamReader(stream, "UTF-8");
        buffer = new char[bufSize > 0 ? bufSize : 256];
        count = 0;
        pos = 0;
        pushedBack = -1;
        open.removeAllElements();
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = read()) != -1) {
            if (c != '<') {
                text.append((char) c);
                continue;
            }
            int next = read();
            if (next == '/' || next == '!' || next == '?' || isNameStart(next)) {
                flushText(text, handler);
                if (next == '/') {
                    String name = readName(read());
                    skipPast('>');
                    int at = open.lastIndexOf(name);
                    if (at >= 0) {
                        open.setSize(at);
                    }
                    handler.onCloseTag(name);
                } else if (next == '!') {
                    readDeclaration(handler);
                } else if (next == '?') {
                    skipPast("?>");
                } else {
                    readStartTag(next, handler);
                }
            } else {
                // A '<' that starts no tag (e.g. "a < b" in a script) is text.
                text.append('<');
                if (next != -1) {
                    unread(next);
                }
            }
        }
        flushText(text, handler);
    }

    private void readStartTag(int first, XmlHandler handler) throws IOException {
        String name = readName(first);
        handler.onOpenTag(name);
        int c = skipSpace(read());
        while (c != -1 && c != '>' && c != '/') {
            String attr = readName(c);
            if (attr.length() == 0) {
                // Skip a stray character such as a quote or '='.
                c = skipSpace(read());
                continue;
            }
            c = skipSpace(read());
            String value = "";
            if (c == '=') {
                c = skipSpace(read());
                StringBuffer v = new StringBuffer();
                if (c == '"' || c == '\'') {
                    int quote = c;
                    while ((c = read()) != -1 && c != quote) {
                        v.append((char) c);
                    }
                    c = read();
                } else {
                    while (c != -1 && c != '>' && !isSpace(c)) {
                        v.append((char) c);
                        c = read();
                    }
                }
                value = decode(v.toString());
                c = skipSpace(c);
            }
            handler.onStartElementAttrs(name, attr, value);
        }
        if (c == '/') {
            skipPast('>');
            handler.onCloseTag(name);
        } else {
            open.addElement(name);
        }
    }

    private void readDeclaration(XmlHandler handler) throws IOException {
        int c = read();
        if (c == '-') {
            read();
            skipPast("-->");
        } else if (c == '[') {
            skipPast("CDATA[");
            StringBuffer data = new StringBuffer();
            while ((c = read()) != -1) {
                data.append((char) c);
                int n = data.length();
                if (n >= 3 && data.charAt(n - 1) == '>' && data.charAt(n - 2) == ']' && data.charAt(n - 3) == ']') {
                    data.setLength(n - 3);
                    break;
                }
            }
            handler.onText(currentTag(), data.toString());
        } else {
            skipPast('>');
        }
    }

    private void flushText(StringBuffer text, XmlHandler handler) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            handler.appendChar(text.charAt(start++));
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        if (end > start) {
            handler.onText(currentTag(), decode(text.toString().substring(start, end)));
        }
        for (int i = end; i < text.length(); i++) {
            handler.appendChar(text.charAt(i));
        }
        text.setLength(0);
    }

    private String currentTag() {
        return open.isEmpty() ? "" : (String) open.lastElement();
    }

    /** Replaces &lt; &gt; &amp; &quot; &apos; and numeric references; others stay as written. */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            out.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            String ref = semi > amp ? s.substring(amp + 1, semi) : "";
            String rep = null;
            if (ref.equals("lt")) {
                rep = "<";
            } else if (ref.equals("gt")) {
                rep = ">";
            } else if (ref.equals("amp")) {
                rep = "&";
            } else if (ref.equals("quot")) {
                rep = "\"";
            } else if (ref.equals("apos")) {
                rep = "'";
            } else if (ref.length() > 1 && ref.charAt(0) == '#') {
                try {
                    int code = (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    rep = String.valueOf((char) code);
                } catch (NumberFormatException e) {
                    rep = null;
                }
            }
            if (rep == null) {
                out.append('&');
                i = amp + 1;
            } else {
                out.append(rep);
                i = semi + 1;
            }
            amp = s.indexOf('&', i);
        }
        out.append(s.substring(i));
        return out.toString();
    }

    private String readName(int c) throws IOException {
        StringBuffer name = new StringBuffer();
        while (c != -1 && !isSpace(c) && c != '>' && c != '/' && c != '=' && c != '"' && c != '\'') {
            name.append((char) c);
            c = read();
        }
        if (c != -1) {
            unread(c);
        }
        return name.toString();
    }

    private int skipSpace(int c) throws IOException {
        while (c != -1 && isSpace(c)) {
            c = read();
        }
        return c;
    }

    private void skipPast(char end) throws IOException {
        int c;
        while ((c = read()) != -1 && c != end) {
        }
    }

    private void skipPast(String end) throws IOException {
        StringBuffer tail = new StringBuffer();
        int c;
        while ((c = read()) != -1) {
            tail.append((char) c);
            if (tail.length() > end.length()) {
                tail.deleteCharAt(0);
            }
            if (tail.toString().equals(end)) {
                return;
            }
        }
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isNameStart(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c > 127;
    }

    private void unread(int c) {
        pushedBack = c;
    }

    private int read() throws IOException {
        if (pushedBack != -1) {
            int c = pushedBack;
            pushedBack = -1;
            return c;
        }
        if (pos >= count) {
            count = reader.read(buffer, 0, buffer.length);
            pos = 0;
            if (count <= 0) {
                count = 0;
                return -1;
            }
        }
        return buffer[pos++];
    }
}
