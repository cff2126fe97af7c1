package ui.api;

import javax.microedition.lcdui.Display;

/** Makes the screens, items and commands of one UI toolkit. */
public interface IUiFactory {
    IForm createForm(String title);

    ICommand createCommand(String label, int commandType, int priority);

    IChoiceGroup createChoiceGroup(String label, int choiceType);

    IDisplay getDisplay(Display display);
}
