package ui.api;

/** Receives the commands fired on a form. */
public interface ICommandListener {
    void onCommand(ICommand command);
}
