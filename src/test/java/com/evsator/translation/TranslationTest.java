package com.evsator.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsator.ui.AppConfig;

import org.junit.Test;

/** UI strings: bundled item_N lines, usable before init, overridden by a language's lines. */
public class TranslationTest {

	@Test
	public void answersBeforeInitFromTheBundledStrings() {
		assertEquals("Back", Translation.get(1));
		assertEquals("Zoom in", Translation.get(71));
		// an id with no string gives the id itself; so does one outside 0..300
		assertEquals("13", Translation.get(13));
		assertEquals("301", Translation.get(301));
	}

	@Test
	public void languageLinesOverrideAndDefaultRestores() throws Exception {
		Translation.init("Default");
		AppConfig.parseConfig("item_1 : Zur\u00fcck\r\nitem_13 : Extra\r\nlast line without end".getBytes("UTF-8"), 1);
		assertEquals("Zur\u00fcck", Translation.get(1));
		assertEquals("Extra", Translation.get(13));
		assertEquals("Zoom in", Translation.get(71));
		Translation.init("Default");
		assertEquals("Back", Translation.get(1));
		assertNull(AppConfig.items[13]);
	}

	@Test
	public void upperCasesLatinOneAndLeavesNamesWithoutCharMap() {
		assertEquals("\u00c9COLE \u00c0 GEN\u00c8VE \u00f7", Translation.toUpper("\u00e9cole \u00e0 gen\u00e8ve \u00f7"));
		assertEquals("Li\u00e8ge", Translation.doCharMap("Li\u00e8ge"));
		assertNull(Translation.doCharMap(null));
	}
}
