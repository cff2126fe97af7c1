/*
 * Wraps an LCDUI TextField so its text can be read and written through ITextField.
 */
package app.ui.wrap;

import ui.api.IItem;
import ui.api.ITextField;

import javax.microedition.lcdui.TextField;

public final class TextFieldItem implements ITextField {
    TextField textField;

    public final String getText() {
        return textField.getString();
    }

    /**
     * Compares the wrapped TextField by identity; any other IItem type, or null, gives false.
     */
    public final boolean isSameField(IItem theItemIn) {
        if (theItemIn instanceof TextFieldItem && ((TextFieldItem) theItemIn).textField == this.textField) {
            return true;
        } else {
            return false;
        }
    }

    public final void setText(String text) {
        textField.setString(text);
    }
}
