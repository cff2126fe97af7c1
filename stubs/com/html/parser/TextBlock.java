package com.html.parser;

import javax.microedition.lcdui.Font;

/**
 * Stand-in for the HTML library's text box: a block of text in one font, wrapped at a width in
 * pixels. Callers only fill and read its buffer.
 */
public class TextBlock {
	public Font font;
	public int width;
	public StringBuffer buffer;

	public TextBlock(Font font, String text, int width) {
		this.font = font;
		this.width = width;
		this.buffer = new StringBuffer(text);
	}
}
