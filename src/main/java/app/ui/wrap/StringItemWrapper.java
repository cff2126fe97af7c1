/*
 * Adapts an LCDUI StringItem to the IStringItem interface, passing text updates straight through
 * to the wrapped item.
 */
package app.ui.wrap;

import ui.api.IItem;
import ui.api.IStringItem;

import javax.microedition.lcdui.StringItem;

public final class StringItemWrapper implements IStringItem {
    /**
     * Has no initialiser, so it must be assigned before setText is called.
     */
    StringItem stringItem;

    /**
     * Always returns false, whatever item is passed.
     */
    public final boolean isSameItem(IItem theItemIn) {
        return false;
    }

    public final void setText(String text) {
        stringItem.setText(text);
    }
}
