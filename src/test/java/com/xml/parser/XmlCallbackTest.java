package com.xml.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The parser reports tags, attributes and text in document order, as the program's handlers expect. */
public class XmlCallbackTest {

	private static String parse(String xml) throws Exception {
		final StringBuffer log = new StringBuffer();
		XmlParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new XmlHandler() {
			public void onOpenTag(String tag) { log.append("<" + tag + ">"); }
			public void onCloseTag(String tag) { log.append("</" + tag + ">"); }
			public void onStartElementAttrs(String tag, String attr, String value) { log.append("[" + tag + "." + attr + "=" + value + "]"); }
			public void onText(String tag, String text) { log.append("{" + tag + ":" + text + "}"); }
			public void appendChar(char c) { log.append(c == ' ' ? '_' : '~'); }
		}, 8);
		return log.toString();
	}

	@Test
	public void reportsEventsInDocumentOrder() throws Exception {
		assertEquals("<wpt>[wpt.lat=51.5][wpt.lon=-0.1]<name>{name:A & B}</name>~</wpt>",
				parse("<?xml version=\"1.0\"?><!-- c --><wpt lat=\"51.5\" lon='-0.1'><name>A &amp; B</name>\n</wpt>"));
	}

	@Test
	public void acceptsHtmlLikeInput() throws Exception {
		// empty element tags close at once, unknown entities stay, unquoted and bare attributes
		// are read, whitespace around text goes to appendChar, a lone '<' is text
		assertEquals("<p>{p:a &nbsp; b}_<br></br><a>[a.href=/wiki/X][a.defer=]{a:1 < 2}</a></p>",
				parse("<p>a &nbsp; b <br/><a href=/wiki/X defer>1 < 2</a></p>"));
		assertEquals("<a></a><b>{b:x]]y}</b>", parse("<a/><b><![CDATA[x]]y]]></b>"));
	}
}
