package wt.ui.lwuit;

import app.ui.wrap.UiFactory;

import javax.microedition.lcdui.Display;

import ui.api.IChoiceGroup;
import ui.api.ICommand;
import ui.api.IDisplay;
import ui.api.IForm;
import ui.api.IUiFactory;

/**
 * The factory chosen when a theme resource is configured. The LWUIT toolkit itself is not
 * available, so its screens are the plain LCDUI ones of UiFactory, shown after the theme loads.
 */
public final class LwuitUiFactory implements IUiFactory {
    private final UiFactory plain = new UiFactory();

    public final IForm createForm(String title) {
        return plain.createForm(title);
    }

    public final ICommand createCommand(String label, int commandType, int priority) {
        return plain.createCommand(label, commandType, priority);
    }

    public final IChoiceGroup createChoiceGroup(String label, int choiceType) {
        return plain.createChoiceGroup(label, choiceType);
    }

    public final IDisplay getDisplay(Display display) {
        return plain.getDisplay(display);
    }
}
