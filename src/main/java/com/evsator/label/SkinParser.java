/*
 * Parses a skin XML stream into a SkinScreenMap. Parse exceptions are caught, so callers receive
 * the screens collected before any failure.
 */
package com.evsator.label;

import com.evsator.ui.AppConfig;

import java.io.InputStream;

public final class SkinParser {

	public static SkinScreenMap parse(InputStream input) {
		
		SkinParseHandler handler = new SkinParseHandler(new SkinParser());
		SkinScreenMap.hasCommands = false;
		try {
			SkinParseHandler.getParser(handler).parse(input, handler, 1024);
		} catch (Exception e) {
			if (AppConfig.debugLogging) {
				System.out.println("Exception parsing gpx file : " + e.getMessage());
			}
		}
    	return handler.screens;
	}
}
