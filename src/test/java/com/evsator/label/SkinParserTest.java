/*
 * Tests SkinParser.parse, which reads a skin layout XML stream into a SkinScreenMap keyed by
 * screen name. Each screen's elements become one chain linked through getParent, sorted by torder
 * so that the head is painted first. The tests walk the chains and read back the parsed fields,
 * the skinlet object built from a class name, and the static hasCommands flag.
 */
package com.evsator.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import wt.api.demo.TrackViewer;

/** skins/layout.xml is parsed into one chain of skin nodes per screen, in torder. */
public class SkinParserTest {

	/**
	 * getBytes uses the platform default charset, which is enough here because the layouts are
	 * ASCII.
	 */
	private static SkinScreenMap parse(String xml) {
		return SkinParser.parse(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void buildsOneChainPerScreenInPaintOrder() {
		SkinScreenMap map = parse("<skin>"
				+ "<label><cmd>loose</cmd><x>1p</x><y>1p</y></label>"
				+ "<screen name=\" Main \">"
				+ "<label><torder>3</torder><cmd>third</cmd><x>10%</x><y>20p</y><value>{curspd}</value></label>"
				+ "<image><torder>1</torder><cmd>first</cmd><x>5p</x><y>5p</y><width>40</width><height>30%</height>"
				+ "<skinlet>wt.api.demo.TrackViewer?id=2&amp;loadedcolor=00ff00</skinlet></image>"
				+ "<label><torder>2</torder><cmd>second</cmd><x>50%</x><y>50%</y></label>"
				+ "</screen>"
				+ "<screen name=\"info\"><label><torder>1</torder><x>1p</x><y>1p</y></label></screen>"
				+ "</skin>");

		// screen names are trimmed and lower-cased; elements before any screen go under "none"
		SkinNode node = map.findNode("main");
		// The lowest torder heads the chain, even though the image comes second in the file.
		assertEquals("first", node.getName());
		assertTrue(node instanceof SkinElement);
		// The image names no anchor and ends up anchored TOP|LEFT.
		assertEquals(Graphics.TOP | Graphics.LEFT, ((SkinElement) node).anchor);
		// The skinlet text is a class name followed by query-style parameters, with &amp; read as
		// &. The parser creates a TrackViewer, and loadedcolor is read as hex 00ff00.
		assertTrue(node.getSkinlet() instanceof TrackViewer);
		assertEquals(0x00ff00, ((TrackViewer) node.getSkinlet()).loadedColor);
		node = node.getParent();
		assertEquals("second", node.getName());
		node = node.getParent();
		assertEquals("third", node.getName());
		// The label keeps its template as raw text; tokens are not expanded at parse time.
		assertEquals("{curspd}", ((LabelRenderer) node).template);
		// The highest torder ends the chain.
		assertNull(node.getParent());

		assertEquals("loose", map.findNode("none").getName());
		// A screen with a single element gives a chain of one.
		assertNull(map.findNode("info").getParent());
		// An unknown screen name gives null rather than an empty chain.
		assertNull(map.findNode("absent"));
		// This is set because elements in the layout carried a cmd.
		assertTrue(SkinScreenMap.hasCommands);
	}

	@Test
	public void equalOrdersKeepFileOrderAndCommandsFlagResets() {
		SkinScreenMap map = parse("<screen name=\"main\">"
				+ "<label><torder>1</torder><x>1p</x><y>1p</y><value>a</value></label>"
				+ "<label><torder>1</torder><x>1p</x><y>1p</y><value>b</value></label>"
				+ "</screen>");
		// Both labels have torder 1, so the sort keeps file order: "a" heads the chain and "b"
		// follows.
		LabelRenderer first = (LabelRenderer) map.findNode("main");
		assertEquals("a", first.template);
		assertEquals("b", ((LabelRenderer) first.getParent()).template);
		// No element here has a cmd, so the static flag ends false whatever an earlier parse left
		// in it.
		assertFalse(SkinScreenMap.hasCommands);
	}

	@Test
	public void brokenLayoutKeepsTheScreensBuiltSoFar() {
		// a bad number stops the parse; the nodes added before it are kept
		SkinScreenMap map = parse("<screen name=\"main\">"
				+ "<label><torder>1</torder><x>1p</x><y>1p</y><value>kept</value></label>"
				+ "<label><torder>x</torder></label>"
				+ "</screen>");
		// The torder "x" cannot be read as a number, which stops the parse, but the screen keeps
		// the label added before it.
		assertEquals("kept", ((LabelRenderer) map.findNode("main")).template);
	}
}
