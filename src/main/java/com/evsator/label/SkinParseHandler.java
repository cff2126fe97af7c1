/*
 * Receives callbacks from the XML parser and builds a SkinScreenMap, one list of elements per
 * screen. A screen tag's name attribute sets the current screen. Opening a label or image tag
 * creates a LabelRenderer or SkinElement. Each child element's text then arrives in onText and
 * fills that object's fields. The closing tag adds the object to the current screen and clears the
 * reference, so fields set after the close are dropped. Text goes to whichever of the two objects
 * is open at the time.
 */
package com.evsator.label;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wt.api.WtSkinlet;

final class SkinParseHandler implements com.xml.parser.XmlHandler {
	
	private com.xml.parser.XmlParser parser = new com.xml.parser.XmlParser();
	
	private SkinElement imageElement = null;
	private LabelRenderer labelElement = null;
	SkinScreenMap screens = new SkinScreenMap();
	/**
	 * Elements that appear before any named screen are filed under this name.
	 */
	private String screenName = "none";

	SkinParseHandler(SkinParser owner) {
	}

	private void addElement(SkinNode element) {
		screens.add(screenName, element);
	}
	
	public final void onStartElementAttrs(String elementName, String attrName,
			String attrValue) {
		// Attribute names are matched trimmed and case-insensitively, but onOpenTag and onCloseTag
		// compare tag names exactly.
		if (elementName.trim().equalsIgnoreCase("screen")) {
			if (attrName.trim().equalsIgnoreCase("name")) {
				screenName = attrValue.trim().toLowerCase();
			}
		}
	}

	public final void onOpenTag(String elementName) {
		if (elementName.equals("label")) {
			labelElement = new LabelRenderer();
		}
		if (elementName.equals("image")) {
			imageElement = new SkinElement();
		}
	}

	public final void onCloseTag(String elementName) {
		if (elementName.equals("label")) {
			addElement(labelElement);
			labelElement = null;
		}
		if (elementName.equals("image")) {
			// Anchor bits are only OR-ed in by hanchor and vanchor, so this default applies only
			// when neither appeared; hanchor "right" alone gives RIGHT with no vertical bit, which
			// getTop then centres.
			if(imageElement.anchor == 0)
				imageElement.anchor = (Graphics.TOP | Graphics.LEFT);
			addElement(imageElement);
			imageElement = null;
		}
	}

	public final void onText(String name, String value) {
		if (labelElement != null) {
			if (name.equalsIgnoreCase("torder")) {
				labelElement.order = Short.parseShort(value);
			}
			if (name.equalsIgnoreCase("x")){
				// The last character is always removed; only 'p' marks pixels, so "12p" and "50%"
				// give 12 pixels and 50 percent. An empty value makes charAt throw, and the
				// exception propagates to the caller of onText.
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					labelElement.setXInPixels(true);
					off = 1;
				} else {
					labelElement.setXInPixels(false);					
					off = 1;
				}
				labelElement.xValue = Integer.parseInt(value.substring(0, value.length() - off));
			}
			if (name.equalsIgnoreCase("y")) {
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					labelElement.setYInPixels(true);
					off = 1;
				} else {
					labelElement.setYInPixels(false);					
					off = 1;
				}
				labelElement.yValue = Integer.parseInt(value.substring(0, value.length() - off));
			}
			if (name.equalsIgnoreCase("value")) {
				labelElement.template = value;
			}
			if (name.equalsIgnoreCase("font")) {
				labelElement.fontName = value;
			}	
			if (name.equalsIgnoreCase("widthstring")) {
				labelElement.fixedText = value;
			}
			
			if (name.equalsIgnoreCase("color")) {
				// Colours are parsed as hexadecimal, so "FF0000" gives 0xFF0000.
				labelElement.color = Integer.parseInt(value, 16);
			}
			
			if (name.equalsIgnoreCase("fillcolor1")) {
				labelElement.fillColor1 = Integer.parseInt(value, 16);
			}
			
			if(name.equalsIgnoreCase("fillcolor2")) {
				labelElement.fillColor2 = Integer.parseInt(value, 16);
			}
			
			if(name.equalsIgnoreCase("transparency")) {
				// Stores 100 minus the given number, so "30" becomes 70.
				labelElement.transparency = (short) (100 - (short) Integer.parseInt(value));
			}
			
			if(name.equalsIgnoreCase("beveltype")) {
				// Raised gives 2, lowered 1 and none -1; any other word keeps the previous value.
				if(value.equalsIgnoreCase("raised")) {
					labelElement.bevelType = 2;
				}
				if(value.equalsIgnoreCase("lowered")) {
					labelElement.bevelType = 1;
				}
				if(value.equalsIgnoreCase("none")) {
					labelElement.bevelType = -1;
				}
			}
			
			if(name.equalsIgnoreCase("filltype")) {
				if(value.equalsIgnoreCase("none")) {
					labelElement.fillType = 0;
				}
				if(value.equalsIgnoreCase("solid")) {
					labelElement.fillType = 1;
				}
				if(value.equalsIgnoreCase("gradient")) {
					labelElement.fillType = 2;
				}
			}			
			if (name.equalsIgnoreCase("hanchor")) {
				if (value.equalsIgnoreCase("left")) {
					labelElement.alignFlags |= Graphics.LEFT;
				}
				if (value.equalsIgnoreCase("center")) {
					labelElement.alignFlags |= Graphics.HCENTER;
				}
				if (value.equalsIgnoreCase("right")) {
					labelElement.alignFlags |= Graphics.RIGHT;
				}
			}
			if (name.equalsIgnoreCase("vanchor")) {
				if (value.equalsIgnoreCase("top")) {
					labelElement.alignFlags |= Graphics.TOP;
				}
				if (value.equalsIgnoreCase("center")) {
					labelElement.alignFlags |= Graphics.VCENTER;
				}
				if (value.equalsIgnoreCase("bottom")) {
					labelElement.alignFlags |= Graphics.BOTTOM;
				}
			}
			if(name.equalsIgnoreCase("cmd")) {
				labelElement.name = value;
				// This static flag records that some element carries a command; SkinParser.parse
				// resets it before each parse.
				SkinScreenMap.hasCommands = true;
			}
		}
		if (imageElement != null) {
			
			if (name.equalsIgnoreCase("fillcolor1")) {
				imageElement.fillColor1 = Integer.parseInt(value, 16);
			}
			
			if(name.equalsIgnoreCase("fillcolor2")) {
				imageElement.fillColor2 = Integer.parseInt(value, 16);
			}
			
			if(name.equalsIgnoreCase("transparency")) {
				imageElement.transparency = (short) (100 - (short) Integer.parseInt(value));
			}
			
			if(name.equalsIgnoreCase("beveltype")) {
				if(value.equalsIgnoreCase("raised")) {
					imageElement.bevelType = 2;
				}
				if(value.equalsIgnoreCase("lowered")) {
					imageElement.bevelType = 1;
				}
				if(value.equalsIgnoreCase("none")) {
					imageElement.bevelType = -1;
				}
			}
			
			if(name.equalsIgnoreCase("filltype")) {
				if(value.equalsIgnoreCase("none")) {
					imageElement.fillType = 0;
				}
				if(value.equalsIgnoreCase("solid")) {
					imageElement.fillType = 1;
				}
				if(value.equalsIgnoreCase("gradient")) {
					imageElement.fillType = 2;
				}
			}

			if(name.equalsIgnoreCase("cmd")) {
				imageElement.name = value;
				SkinScreenMap.hasCommands = true;
			}
			
			if (name.equalsIgnoreCase("torder")) {
				imageElement.order = Short.parseShort(value);
			}
			if (name.equalsIgnoreCase("hanchor")) {
				if (value.equalsIgnoreCase("left")) {
					imageElement.anchor |= Graphics.LEFT;
				}
				if (value.equalsIgnoreCase("center")) {
					imageElement.anchor |= Graphics.HCENTER;
				}
				if (value.equalsIgnoreCase("right")) {
					imageElement.anchor |= Graphics.RIGHT;
				}
			}
			if (name.equalsIgnoreCase("vanchor")) {
				if (value.equalsIgnoreCase("top")) {
					imageElement.anchor |= Graphics.TOP;
				}
				if (value.equalsIgnoreCase("center")) {
					imageElement.anchor |= Graphics.VCENTER;
				}
				if (value.equalsIgnoreCase("bottom")) {
					imageElement.anchor |= Graphics.BOTTOM;
				}
			}
			if (name.equalsIgnoreCase("x")) {
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					imageElement.setXInPixels(true);
					off = 1;
				} else {
					imageElement.setXInPixels(false);					
					off = 1;
				}
				imageElement.xValue = Short.parseShort(value.substring(0, value.length() - off));
			}
			if (name.equalsIgnoreCase("y")) {
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					imageElement.setYInPixels(true);
					off = 1;
				} else {
					imageElement.setYInPixels(false);					
					off = 1;
				}
				imageElement.yValue = Short.parseShort(value.substring(0, value.length() - off));
			}
			if (name.equalsIgnoreCase("width")) {
				// Unlike x and y, a value with no suffix is read whole as pixels: "40" is 40
				// pixels, "40%" is 40 percent and "40p" is 40 pixels.
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					imageElement.setWidthInPixels(true);
					off = 1;
				} else if (type == '%') {
					imageElement.setWidthInPixels(false);
					off = 1;
				} else {
					imageElement.setWidthInPixels(true);					
					off = 0;
				}
				imageElement.widthValue = Short.parseShort(value.substring(0, value.length() - off));
			}
			if (name.equalsIgnoreCase("height")) {
				char type = value.charAt(value.length()-1);
				int off = 0;
				if(type == 'p') {
					imageElement.setHeightInPixels(true);
					off = 1;
				} else if (type == '%') {
					imageElement.setHeightInPixels(false);
					off = 1;
				} else {
					imageElement.setHeightInPixels(true);					
					off = 0;
				}
				imageElement.heightValue = Short.parseShort(value.substring(0, value.length() - off));
			} else if(name.equalsIgnoreCase("skinlet")) {
				String skinlet = null;
				String init = null;
				try {
					// "class?init" is split at the first '?'; a '?' at index 0 gives offset 0, so
					// the whole value is then used as the class name.
					int offset = value.indexOf("?");
					if(offset > 0) {
						skinlet = value.substring(0, offset);
						init = value.substring(offset + 1);
					} else {
						skinlet = value;
					}
					// The class is created through reflection, so it needs a public no-argument
					// constructor and must implement WtSkinlet, or the cast fails. Any failure
					// here, including one from setInit, leaves skinlet null.
					imageElement.skinlet = (WtSkinlet) Class.forName(skinlet).newInstance();
					imageElement.skinlet.setInit(AppController.getInstance(), TrafficUtils.parseInit(init));
					// Fields the skinlet asks to track are registered globally with AppConfig.
					String[] trackValues = imageElement.skinlet.getTrackFields();
					if(trackValues != null) {
						for(int i = 0; i < trackValues.length; i++) {
							AppConfig.addTrackField(trackValues[i]);
						}
					}
				} catch (Exception e) {
					imageElement.skinlet = null;
					if (AppConfig.debugLogging) {
						Log.debug("Exception loading skinlet " + skinlet + " - " + init + " : " + e.getMessage());
					}
				}
				
			}
			if (name.equalsIgnoreCase("file")) {
				// Names containing '{' are stored as templates for SkinElement.paint to resolve.
				// Other names are loaded once, now, and on failure neither image nor file is set,
				// so paint never retries them.
				if(value.indexOf("{") >= 0) {
					imageElement.file = value;
				} else {
					try {					
						InputStream res = TrafficUtils.openStream(AppConfig.getSkinsPath() + "/" + value);
						try {
							imageElement.image = Image.createImage(res);
						} finally {
							res.close();
						}
						return;
					} catch (Exception e) {
						// eat it
					}
				}
			}
		}
	}
	
	/**
	 * Character data is ignored; values reach this handler as whole strings through onText.
	 */
	public final void appendChar(char ch) {	
	}

	/**
	 * Lets SkinParser reach the handler's private parser instance.
	 */
	static com.xml.parser.XmlParser getParser(SkinParseHandler handler) {
		return handler.parser;
	}
}
