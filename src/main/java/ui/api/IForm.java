package ui.api;

/** A form screen holding items and commands. */
public interface IForm extends IScreen {
    void addCommand2(ICommand command);

    int appendItem(IItem item);

    void setCommandListener2(ICommandListener listener);
}
